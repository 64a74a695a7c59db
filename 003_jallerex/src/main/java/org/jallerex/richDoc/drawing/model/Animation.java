/*
 * Keeps a drawing's list of text animation rules, read from and written to an animation element
 * with one rule child each. update takes a given time, or the milliseconds since its first call,
 * scales it by the drawing's timeScale, wraps it by the drawing's duration when that is positive,
 * and applies each rule through a new Parser. A rule that fails is reported to the document as a
 * custom notification instead of being thrown. restart clears the clock, so the next self-timed
 * update starts at zero.
 */
package org.jallerex.richDoc.drawing.model;

import java.io.IOException;
import java.util.ArrayList;

import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Scriptable;
import org.jallerex.richDoc.model.ScriptingException;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class Animation implements Cloneable {
    /**
     * Binds a scriptable to one key so a value can be read or written without passing the key
     * again; scripting errors pass through.
     */
    public static class ScriptableValueProvider {
        private Scriptable scriptable;
        private String key;

        public ScriptableValueProvider(Scriptable scriptable, String key) {
            this.scriptable = scriptable;
            this.key = key;
        }
        public Object getValue() throws ScriptingException {
            return scriptable.getValue(key);
        }
        public void putValue(Object value) throws ScriptingException {
            scriptable.putValue(key, value);
        }
    }
    public static class AnimationException extends Exception {
        /**
         * Carries the failing rule so notification listeners can tell which definition broke.
         */
        private AnimationRule rule;

        public AnimationException(AnimationRule rule, Exception e) {
            super(e);
            this.rule = rule;
        }
        public AnimationRule getRule() {
            return rule;
        }
    }
    public static class AnimationRule {
        private String definition;

        public AnimationRule(String definition) {
            this.definition = definition;
        }
        public void writeXml(XmlWriter writer) {
            writer.writeElement("rule", new String[] {
                definition
            });
        }
        public String getDefinition() {
            return this.definition;
        }
        public String toString() {
            return definition;
        }
        public void setDefinition(String definition) {
            this.definition = definition;
        }
        public void apply(Drawing drawing, long time) {
            try {
                applyImpl(drawing, time);
            } catch(Exception e) { //faulty rules are reported to the document instead of thrown
                // Without a document, the failure is dropped.
                Document document = drawing.getDocument();
                if(document != null)
                    document.fireCustomNotification(this, new AnimationException(this, e));
            }
        }
        public void applyImpl(Drawing drawing, long time) throws IOException {
            // Each call parses the definition again and executes it against the drawing at the
            // given time.
            new Parser(drawing, time, definition).parse();
        }
        public double getExpression(Drawing drawing, long time) throws IOException {
            // Evaluates the definition as a numeric expression instead of executing it.
            return new Parser(drawing, time, definition).getExpression();
        }
    }

    private ArrayList<AnimationRule> rules = new ArrayList<AnimationRule>();
    private Drawing drawing;

    public Animation(Drawing drawing) {
        this.drawing = drawing;
    }

    /**
     * Inner class, so parsed rules go into this animation's list; any child other than rule raises
     * the unexpected-tag error.
     */
    public class XmlHandler extends ElementHandlerAdapter {
        public IElementHandler startChildElement(String tagName, Attributes attributes) {
            if("rule".equals(tagName)) {
                return new ElementHandlerAdapter() {
                    public void characters(String characters) {
                        rules.add(new AnimationRule(characters));
                    }
                };
            } else
                throw unexpectedTag(tagName);
        }
    }
    public void writeXml(XmlWriter writer) {
        writer.writeStartElement("animation");
        for(AnimationRule rule : rules)
            rule.writeXml(writer);
        writer.writeEndElement("animation");
    }
    
    /**
     * -1 means the clock has not started; the first self-timed update sets it to the current time.
     */
    private long firstUpdate = -1;

    public ArrayList<AnimationRule> getRules() {
        return rules;
    }

    /** Runs {@link #update(long)} as a silent action of the document, if there is one,
     *  and returns the scaled time since the first update. */
    public int update() {
        Document document = getDrawing().getDocument();
        Runnable action = new Runnable() { public void run() { update(-1); }};
        if(document != null)
          document.runSilentAction(action);
        else
          action.run();
        // Computed after the update has run, so the clock is already started; the result is scaled
        // but not wrapped by duration. For example, 500 ms elapsed with timeScale 2 returns 1000.
        int time = (int)(System.currentTimeMillis() - firstUpdate);
        return scaleTime(time);
    }

    /** Do the actual animation.
        Set the time parameter to -1 to let this method calculate the time by itself,
        otherwise the time will be the time value in milliseconds. */
    public void update(long time) {
        // -1 is the sentinel for self-timing; the first such call uses time 0.
        if(time == -1) {
            long now = System.currentTimeMillis();
            if(firstUpdate == -1) {
                time = 0;
                firstUpdate = now;
            } else
                time = now - firstUpdate;
        }
        // For example, 1500 ms with timeScale 0.5 becomes 750.
        time = scaleTime((int)time);
        for(AnimationRule rule : rules) {
          // The duration is in seconds; 2.5 gives a modulo of 2500, so time 7000 becomes 2000.
          // Repeating the modulo for later rules leaves the value unchanged.
          float modulo = drawing.getCustomStyleValue("duration", Float.valueOf(0f)).floatValue();
          if(modulo > 0)
            time %= Math.round(modulo * 1000);
          rule.apply(drawing, time);
        }
    }
    private int scaleTime(int time) {
        // The scale defaults to 1 when the style is absent; the null check covers a style that
        // resolves to null.
        Float scale = getDrawing().getCustomStyleValue("timeScale", Float.valueOf(1f));
        if(scale != null)
            time = Math.round(scale * time);
        return time;
    }
    public Drawing getDrawing() {
        return drawing;
    }
    public Animation clone(Drawing newDrawing) {
        try {
            Animation clone = (Animation)super.clone();
            clone.drawing = newDrawing;
            // The list is copied, but the rule objects are shared with the original, and the clone
            // keeps the original's start time.
            clone.rules = (ArrayList<AnimationRule>)rules.clone();
            return clone;
        } catch(CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public void restart() {
      firstUpdate = -1;
    }
}
