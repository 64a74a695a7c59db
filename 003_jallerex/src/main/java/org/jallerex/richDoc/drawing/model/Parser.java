/*
 * Parses and evaluates a small assignment language over a drawing, of the form target =
 * expression, where the target and any operands are dotted or bracketed paths into the drawing's
 * content elements. Evaluation happens while parsing: each parse method consumes tokens and
 * returns a double at once, with no syntax tree built. Precedence runs from parseExpression (+, -)
 * through parseFactor0 (comparisons) and parseFactor1 (*, /) down to parseFactor2 (signs,
 * parentheses, numbers, functions, time, paths). The drawing and time given to the constructor are
 * shared by all of these, and nothing is evaluated until parse is called.
 */
package org.jallerex.richDoc.drawing.model;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jallerex.richDoc.model.Scriptable;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.regex.NumberRegex;
import org.jallerex.utils.regex.RegexParser;
import org.jallerex.utils.regex.RegexTokenizer;
import org.jallerex.utils.regex.TokenType;
import org.jallerex.utils.text.Format;

public class Parser extends RegexParser
{
    /**
     * Every path's first identifier is looked up here by content element id.
     */
    private Drawing drawing;
    /**
     * Returned by the identifier time after division by 1000, so 2500 evaluates to 2.5.
     */
    private long time;

    /**
     * A named function callable from expressions; it receives the evaluated arguments in the order
     * they were written.
     */
    public static interface StdFunction
    {
        double getValue(double ... x);
    }

    /**
     * Token kinds given to the tokenizer; only WHITESPACE is ignorable, and every other kind
     * reaches the parse methods.
     */
    public enum RuleTokenType implements TokenType
    {
        IDENTIFIER
        {
            public String getPattern() 
            {
                return "[a-zA-Z][a-zA-Z0-9]*";
            }
        },
        NUMBER
        {
            public String getPattern() 
            {
                return NumberRegex.getPositiveNumberRegexText();
            }
        },
        COMMA
        {
            public String getPattern() 
            {
                return "\\,";
            }
        },
        /**
         * Overrides the enum-wide isIgnorable to return true, so spaces between tokens never reach
         * the parser.
         */
        WHITESPACE
        {
            public String getPattern() 
            {
                return "\\s++";
            }

            public boolean isIgnorable()
            {
                return true;
            }
        },
        LP
        {
            public String getPattern() 
            {
                return "\\(";
            }
        },
        RP
        {
            public String getPattern() 
            {
                return "\\)";
            }
        },
        LB
        {
            public String getPattern() 
            {
                return "\\[";
            }
        },
        RB
        {
            public String getPattern() 
            {
                return "\\]";
            }
        },
        LTE
        {
            public String getPattern() 
            {
                return "\\<=";
            }
        },
        GTE
        {
            public String getPattern() 
            {
                return "\\>=";
            }
        },
        EQU
        {
            public String getPattern() 
            {
                return "\\=";
            }
        },
        DOT
        {
            public String getPattern() 
            {
                return "\\.";
            }
        },
        PLUS
        {
            public String getPattern() 
            {
                return "\\+";
            }
        },
        MINUS
        {
            public String getPattern() 
            {
                return "\\-";
            }
        },
        LT
        {
            public String getPattern() 
            {
                return "\\<";
            }
        },
        GT
        {
            public String getPattern() 
            {
                return "\\>";
            }
        },
        MUL
        {
            public String getPattern() 
            {
                return "\\*";
            }
        },
        DIV
        {
            public String getPattern() 
            {
                return "\\/";
            }
        };

        public boolean isIgnorable()
        {
            return false;
        }
    }

    /**
     * The definition string is the whole input; its reader goes to the base parser before the
     * drawing and time are stored.
     */
    public Parser(Drawing drawing, long time, String definition) throws IOException
    {
        super(new StringReader(definition));
        this.drawing = drawing;
        this.time = time;
    }

    /**
     * Registers every RuleTokenType, in declaration order, as a token the tokenizer recognises.
     */
    protected RegexTokenizer<?> createTokenizer(Reader is) throws IOException
    {
        return new RegexTokenizer<RuleTokenType>(is).addTokens(RuleTokenType.values());
    }

    @Override
    public Parser parse()
    {
        parseTopLevel();
        return this;
    }

    /**
     * Reads the target path, then '=', then evaluates the right side and stores the boxed result
     * through the target's provider. A target written as the identifier null yields no provider
     * and is reported as an error.
     */
    protected void parseTopLevel()
    {
        Animation.ScriptableValueProvider left = parseValueProvider(null);
        compare(RuleTokenType.EQU);
        Object value = parseExpression();
        if (left == null)
        {
            error("assignment target expected");
        }
        left.putValue(value);
    }

    /**
     * Parses target = expression like parseTopLevel, but the target is only consumed, nothing is
     * stored, and the right side's value is returned.
     */
    protected double getExpression()
    {
        final Object value;

        {
            parseValueProvider(null);
            compare(RuleTokenType.EQU);
            value = parseExpression();
        }
        return (Double) value;
    }

    /**
     * Adds terms left to right; subtraction negates the next term and adds it, so 5 - 2 - 1
     * becomes 5 + (-2) + (-1) = 2.
     */
    private double parseExpression()
    {
        // Terms are comparison results, so comparisons bind tighter than + and -: 1 + 2 < 3 first
        // evaluates 2 < 3 to 1.0 and returns 2.0.
        Object value = parseFactor0();

        while (follows(RuleTokenType.PLUS, RuleTokenType.MINUS))
        {
            boolean minus = follows(RuleTokenType.MINUS);
            nextToken();
            Object arg = parseFactor0();

            if (minus)
            {
                arg = -(Double)arg;
            }

            value = (Double) value + (Double) arg;
        }

        return (Double) value;
    }

    /**
     * Applies <, >, <= and >= left to right, each producing 1.0 for true and 0.0 for false, so 1 <
     * 2 < 3 becomes 1.0 < 3, which is 1.0.
     */
    private double parseFactor0()
    {
        Object value = parseFactor1();

        while (follows(RuleTokenType.LT, RuleTokenType.GT, RuleTokenType.LTE, RuleTokenType.GTE))
        {
            // The operator is read from the current token before nextToken consumes it.
            RuleTokenType ruleType = (RuleTokenType) token.getType();
            nextToken();
            Object value2 = parseFactor1();

            switch(ruleType)
            {
            case LT:
                value = (Double) value < (Double)value2 ? 1.0: 0.0;
                break;
            case GT:
                value = (Double) value > (Double)value2 ? 1.0: 0.0;
                break;
            case LTE:
                value = (Double) value <= (Double)value2 ? 1.0: 0.0;
                break;
            case GTE:
                value = (Double) value >= (Double)value2 ? 1.0: 0.0;
                break;
            }
        }

        return (Double) value;
    }

    /**
     * Multiplies operands left to right; division multiplies by the reciprocal, so 6 / 4 becomes 6
     * * 0.25 = 1.5, and a zero divisor gives an infinite reciprocal under double arithmetic.
     */
    private double parseFactor1()
    {
        Object value = parseFactor2();

        while (follows(RuleTokenType.MUL, RuleTokenType.DIV))
        {
            boolean div = follows(RuleTokenType.DIV);

            nextToken();
            Object arg = parseFactor2();

            if (div)
            {
                arg = 1 / (Double)arg;
            }

            value = (Double) value * (Double)arg;
        }

        return (Double) value;
    }

    /**
     * Handles one primary with at most one leading sign; the sign multiplies the fully evaluated
     * primary, so -sin(x) and -(a+b) are negated after evaluation.
     */
    private double parseFactor2()
    {
        int sign = 1;
        if (skip(RuleTokenType.MINUS))
        {
            sign = -1;
        }
        else
        {
            skip(RuleTokenType.PLUS);
        }

        if (skip(RuleTokenType.LP))
        {
            Object value = parseExpression();
            compare(RuleTokenType.RP);
            return sign * (Double)value;
        }
        else
        {
            // A missing operand at end of input is reported before the token's type is read.
            if (token == null)
            {
                error("token expected");
            }
            if (token.getType() == RuleTokenType.NUMBER)
            {
                return sign *Double.parseDouble(compare(RuleTokenType.NUMBER).getValue());
            }
            else
            {
                // Any token that is not a number at this point must be an identifier.
                String ident = compare(RuleTokenType.IDENTIFIER).getValue();

                // An identifier directly followed by '(' is a function call, checked before the
                // time and path cases, so time(...) is looked up in stdFunctions.
                if (skip(RuleTokenType.LP)) // call std function
                {
                    ArrayList<Double> arg_values = new ArrayList<Double>();
                    StdFunction fn = stdFunctions.get(ident);

                    if (fn == null)
                    {
                        error("unknown function "+ident);
                    }

                    // At least one argument is parsed; further ones follow commas, and each is a
                    // full expression.
                    arg_values.add((Double)parseExpression());

                    while (skip(RuleTokenType.COMMA))
                    {
                        arg_values.add((Double)parseExpression());
                    }

                    compare(RuleTokenType.RP);

                    return sign * fn.getValue(ArrayUtils.toDoubleArray(arg_values));
                }
                else if ("time".equals(ident))
                {
                    // Because time is matched here, it can never start a path to a content
                    // element.
                    return sign * ((double)time)/1000.0;
                }
                else
                {
                    // Any other identifier starts a path whose current value must be a Number; its
                    // doubleValue is used.
                    Animation.ScriptableValueProvider provider = parseValueProvider(ident);
                    return sign * ((Number)provider.getValue()).doubleValue();
                }
            }
        }
    }

    /**
     * Resolves a path: the first identifier is a content element id, or the given one when the
     * caller already consumed it, then each .name or [index] step descends. The container moves
     * down by the previous name only when another step follows, so the last step stays the
     * property name: box.pos.x gives container box.getObject("pos") and name x, while a bare box
     * gives name null.
     */
    private Animation.ScriptableValueProvider parseValueProvider(String ident)
    {
        if (ident == null)
        {
            ident = compare(RuleTokenType.IDENTIFIER).getValue();
        }
        // The identifier null yields no provider instead of a lookup.
        if ("null".equals(ident))
        {
            return null;
        }
        Scriptable container = drawing.getContentElementById(ident);

        if (container == null)
        {
            // An unknown id throws IllegalArgumentException directly rather than going through
            // error.
            throw new IllegalArgumentException("no object "+ident);
        }

        String name = null;

        while (true)
        {
            if (follows(RuleTokenType.DOT, RuleTokenType.LB))
            {
                if (name != null)
                {
                    container = container.getObject(name);
                }
                if (skip(RuleTokenType.DOT))
                {
                    name = compare(RuleTokenType.IDENTIFIER).getValue();
                }
                else // must be LB
                {
                    compare(RuleTokenType.LB);
                    // A bracket starting with a number or the word time is evaluated and formatted
                    // as text, so [1+1] names the property Format.toString(2.0); otherwise one
                    // identifier is taken literally as the name.
                    if (follows("time") || follows(RuleTokenType.NUMBER)) 
                    {
                        name = Format.toString(parseExpression());
                    }
                    else 
                    {
                        name = compare(RuleTokenType.IDENTIFIER).getValue();
                    }
                    compare(RuleTokenType.RB);
                }
            }
            else
            {
                break;
            }
        }
        return new Animation.ScriptableValueProvider(container, name);
    }

    /**
     * Function registry by name, shared by all parsers and filled by the static block; being
     * public, entries can be added or replaced from outside.
     */
    public static final Hashtable<String, StdFunction> stdFunctions = new Hashtable<String, StdFunction>();

    /**
     * Each function reads only x[0], or x[0] and x[1], so extra arguments are ignored and too few
     * raise ArrayIndexOutOfBoundsException.
     */
    static
    {
        addStdFunction("sin", new StdFunction()
        {
            @Override
            public double getValue(double... x)
            {
                return Math.sin(x[0]);
            }
        });
        addStdFunction("cos", new StdFunction()
        {
            @Override
            public double getValue(double... x)
            {
                return Math.cos(x[0]);
            }
        });
        addStdFunction("tan", new StdFunction()
        {
            @Override
            public double getValue(double... x)
            {
                return Math.tan(x[0]);
            }
        });
        addStdFunction("cotg", new StdFunction()
        {
            @Override
            public double getValue(double... x)
            {
                // Computed as the reciprocal of tan, so an argument of 0 gives positive infinity.
                return 1.0 / Math.tan(x[0]);
            }
        });
        addStdFunction("sqrt", new StdFunction()
        {
            @Override
            public double getValue(double... x)
            {
                return Math.sqrt(x[0]);
            }
        });
        addStdFunction("abs", new StdFunction()
        {
            @Override
            public double getValue(double... x)
            {
                return Math.abs(x[0]);
            }
        });
        addStdFunction("atan2", new StdFunction()
        {
            @Override
            public double getValue(double... x)
            {
                // Arguments are y then x, as in Math.atan2: atan2(1, 0) returns pi/2.
                return Math.atan2(x[0], x[1]);
            }
        });
    }


    private static void addStdFunction(String name, StdFunction fn)
    {
        stdFunctions.put(name, fn);
    }
}
