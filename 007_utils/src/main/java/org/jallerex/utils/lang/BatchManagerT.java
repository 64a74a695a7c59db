package org.jallerex.utils.lang;

/**
 * batch manager for common use. 
 */

public class BatchManagerT extends BatchManager<RuntimeException>
{

}
