/*
 * Evaluates a one-line arithmetic expression to a double by recursive descent over tokens of the
 * RuleTokenType set. parseExpression handles + and -, parseFactor0 handles comparisons,
 * parseFactor1 handles * and /, and parseFactor2 handles unary signs, parentheses, numbers,
 * function calls, the name "time" and dotted names read from the plot. Each instance is built for
 * one time and one definition, and parse must run before getValue, which returns 0 until then.
 * Comparisons bind tighter than + and - but looser than * and /, so "1 + 2 < 3" evaluates as 1 +
 * (2 < 3) = 2.
 */
package net.ralvazo.jdc.g3d;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jallerex.plot.IVector;
import org.jallerex.plot.Plot;
import org.jallerex.plot.PlotBox;
import org.jallerex.richDoc.drawing.model.Parser.RuleTokenType;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.regex.RegexParser;
import org.jallerex.utils.regex.RegexTokenizer;
import org.jallerex.utils.regex.TokenType;

class Parser extends RegexParser {
	private double time;

	private double value;

	private Plot plot;

	public Parser(double time, String definition, Plot plot) throws IOException {
		super(new StringReader(definition));
		this.time = time;
		this.plot = plot;
	}

	@Override
	protected RegexTokenizer<?> createTokenizer(Reader reader)
			throws IOException {
		return new RegexTokenizer(reader)
				.addTokens((TokenType[]) RuleTokenType.values());
	}

	@Override
	public Parser parse() {
		parseTopLevel();
		return this;
	}

	protected void parseTopLevel() {
		value = parseExpression();
	}

	public double getValue() {
		return value;
	}

	private double parseExpression() {
		double factor = parseFactor0();

		// Operators apply left to right, and subtraction adds the negated right operand, so "5 - 2
		// - 1" becomes 5 + (-2) + (-1) = 2.
		while (follows(RuleTokenType.PLUS, RuleTokenType.MINUS)) {
			boolean minus = follows(RuleTokenType.MINUS);
			nextToken();
			double right = parseFactor0();
			if (minus)
				right = -right;
			factor += right;
		}
		return factor;
	}

	private double parseFactor0() {
		double factor = parseFactor1();

		// Each comparison yields 1.0 or 0.0, and chains fold left: "1 < 2 < 3" gives (1 < 2) = 1,
		// then 1 < 3 = 1.
		while (follows(RuleTokenType.LT, RuleTokenType.GT, RuleTokenType.LTE, RuleTokenType.GTE)) {
			// The operator type is read before nextToken moves past it.
			RuleTokenType type = (RuleTokenType) token.getType();
			nextToken();
			double right = parseFactor1();
			switch (type) {
			case LT: factor = factor < right ? 1.0 : 0.0; break;
			case GT: factor = factor > right ? 1.0 : 0.0; break;
			case LTE: factor = factor <= right ? 1.0 : 0.0; break;
			case GTE: factor = factor >= right ? 1.0 : 0.0; break;
			}
		}
		return factor;
	}

	private double parseFactor1() {
		double factor = parseFactor2();

		while (follows(RuleTokenType.MUL, RuleTokenType.DIV)) {
			boolean div = follows(RuleTokenType.DIV);
			nextToken();
			double right = parseFactor2();
			// Division multiplies by the reciprocal, so a zero divisor raises no exception and
			// gives an infinite or NaN result under double arithmetic.
			if (div)
				right = 1.0 / right;
			factor *= right;
		}
		return factor;
	}

	private double parseFactor2() {
		// At most one leading sign is taken, and it applies only to the following atom or
		// parenthesized group, so "-2*3" is (-2)*3.
		int sign = 1;

		if (skip(RuleTokenType.MINUS))
			sign = -1;
		else
			skip(RuleTokenType.PLUS);

		if (skip(RuleTokenType.LP)) {
			double factor = parseExpression();
			compare(RuleTokenType.RP);
			return sign * factor;
		}
		// Running out of input where an operand is needed is reported as an error.
		if (token == null)
			error("token expected");
		if (token.getType() == RuleTokenType.NUMBER) {
			return sign * Double.parseDouble(compare(RuleTokenType.NUMBER).getValue());
		} else {
			// Any token that is not a number must be an identifier.
			String ident = compare(RuleTokenType.IDENTIFIER).getValue();
			if (skip(RuleTokenType.LP)) {
				ArrayList<Double> args = new ArrayList<Double>();

				// The function is looked up before its arguments are parsed. At least one argument
				// is always parsed, so an empty argument list does not parse.
				StdFunction function = stdFunctions.get(ident);
				if (function == null)
					error("unknown function " + ident);

				args.add(parseExpression());
				while (skip(RuleTokenType.COMMA))
					args.add(parseExpression());
				compare(RuleTokenType.RP);

				return sign
						* function.getValue(ArrayUtils.toDoubleArray(args));
			} else if ("time".equals(ident))
				return sign * time;
			else {
				double value = parseValue(ident);
				return sign * value;
			}
		}
	}

	/**
	 * Joins dotted identifiers into one key, e.g. a, b, c become "a.b.c". The value is read at the
	 * current time against plot vector 0 as the independent axis, and a name with no vector
	 * evaluates to 0.
	 */
	private double parseValue(String ident) {
		StringBuilder b = new StringBuilder();
		b.append(ident);
		while (follows(RuleTokenType.DOT)) {
			b.append(".");
			compare(RuleTokenType.DOT);
			b.append(compare(RuleTokenType.IDENTIFIER).getValue());
		}
		IVector v = plot.getVector(b.toString());
		if (v != null)
			return PlotBox.getVectorValue(plot.getVector(0), v, time);
		else
			return 0;
	}

	public interface StdFunction {
		public double getValue(double ... args);
	}

	/**
	 * A static registry shared by every Parser instance, filled by the static initializer and
	 * keyed by the name used before "(".
	 */
	public static final Hashtable<String, StdFunction> stdFunctions = new Hashtable<String, StdFunction>();

	static {
		addStdFunction("sin", new StdFunction() {
			@Override
			public double getValue(double ... arg) {
				return Math.sin(arg[0]);
			}
		});
		
		addStdFunction("cos", new StdFunction() {
			@Override
			public double getValue(double ... arg) {
				return Math.cos(arg[0]);
			}
		});
		
		addStdFunction("tan", new StdFunction() {
			@Override
			public double getValue(double ... arg) {
				return Math.tan(arg[0]);
			}
		});
		
		// Cotangent is computed as the reciprocal of the tangent.
		addStdFunction("cotg", new StdFunction() {
			@Override
			public double getValue(double ... arg) {
				return 1.0 / Math.tan(arg[0]);
			}
		});
		
		addStdFunction("sqrt", new StdFunction() {
			@Override
			public double getValue(double ... arg) {
				return Math.sqrt(arg[0]);
			}
		});
		
		addStdFunction("abs", new StdFunction() {
			@Override
			public double getValue(double ... arg) {
				return Math.abs(arg[0]);
			}
		});
		
		// Reads two arguments and passes them to Math.atan2 in the order written, y first.
		addStdFunction("atan2", new StdFunction() {
			@Override
			public double getValue(double ... arg) {
				return Math.atan2(arg[0], arg[1]);
			}
		});
	}

	private static void addStdFunction(String name, StdFunction function) {
		stdFunctions.put(name, function);
	}
}
