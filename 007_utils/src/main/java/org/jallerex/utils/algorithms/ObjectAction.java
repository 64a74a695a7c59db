/*
 * Base for actions that holds one object given at construction; subclasses supply run.
 */
package org.jallerex.utils.algorithms;

public abstract class ObjectAction implements Action {

    private Object object;


    public ObjectAction(Object object) {
        this.object = object;
    }


    public Object getObject() {
        return object;
    }

}
