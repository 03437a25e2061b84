/*
 * Entry points for running MoLang: text is parsed by MoLangParser, lowered by
 * MoLangControlFlow.lower, and evaluated by MoLangControlFlow.evaluate against a Scope. Evaluation
 * prepares a copy of a scope once, adding extended math, one temp binding reachable as temp and t,
 * and the equality function under MoLangControlFlow.EQUAL, then reuses one Result across calls.
 * CompiledExpressions caches lowered expressions by their source text.
 */
package net.draberia.viabedrock.api.util;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public final class MoLangEngine {

    /**
     * Adds has_property and property functions that look up their first argument, as a string, in
     * the given map; the map is read at call time, so later changes to it are seen. With no
     * arguments has_property gives false and property gives 0, and a missing key also gives 0.
     */
    public static void bindPropertyQueries(final MutableObjectBinding queries, final Map<String, Object> properties) {
        queries.set("has_property", (Function) (context, arguments) -> Value.of(arguments.length() > 0 && properties.containsKey(arguments.next().eval().getAsString())));
        queries.set("property", (Function) (context, arguments) -> arguments.length() == 0 ? NumberValue.zero() : Value.of(properties.getOrDefault(arguments.next().eval().getAsString(), 0)));
    }

    /**
     * Each entry is parsed and evaluated on its own, and the results are discarded.
     */
    public static void runPreAnimation(final Scope scope, final List<String> preAnimation) throws IOException {
        for (final String expression : preAnimation) {
            eval(scope, expression);
        }
    }

    /**
     * Parses on every call; CompiledExpressions avoids repeating the parse for the same text.
     */
    public static Value eval(final Scope scope, final String molang) throws IOException {
        return eval(scope, parse(molang));
    }

    /**
     * Builds a new Evaluation each time, so the scope preparation is repeated for every call.
     */
    public static Value eval(final Scope scope, final List<Expression> expressions) {
        return createEvaluation(scope).eval(expressions);
    }

    public static Evaluation createEvaluation(final Scope scope) {
        return new Evaluation(scope);
    }

    public static List<Expression> parse(final String molang) throws IOException {
        return compile(MoLangParser.parse(molang));
    }

    public static List<Expression> compile(final List<Expression> expressions) throws IOException {
        return MoLangControlFlow.lower(expressions);
    }

    /**
     * Reads the whole reader in 1024-character chunks before parsing; the reader is not closed
     * here.
     */
    public static List<Expression> parse(final Reader reader) throws IOException {
        final StringBuilder source = new StringBuilder();
        final char[] buffer = new char[1024];

        int length;
        while ((length = reader.read(buffer)) != -1) {
            source.append(buffer, 0, length);
        }

        return parse(source.toString());
    }

    private MoLangEngine() {
    }

    public static final class CompiledExpressions {
        /**
         * Lowered expressions keyed by the exact source text; a failed parse is not stored, so the
         * same text is parsed again and fails again each time.
         */
        private final Map<String, List<Expression>> expressions = new HashMap<>();

        public Value eval(final Scope scope, final String molang) throws IOException {
            List<Expression> expressions = this.expressions.get(molang);
            if (expressions == null) {
                expressions = List.copyOf(MoLangEngine.parse(molang));
                this.expressions.put(molang, expressions);
            }
            return MoLangEngine.eval(scope, expressions);
        }

        public void runPreAnimation(final Scope scope, final List<String> preAnimation) throws IOException {
            for (final String expression : preAnimation) {
                eval(scope, expression);
            }
        }
    }

    public static final class Evaluation {
        private final Scope scope;
        private final MoLangControlFlow.Result result = new MoLangControlFlow.Result();

        private Evaluation(final Scope scope) {
            this.scope = scope.copy();
            // math is extended only when the scope already holds an object under that name.
            if (this.scope.get("math") instanceof ObjectValue math) {
                this.scope.set("math", MoLangMath.extend(math));
            }

            final MutableObjectBinding tempBinding = new MutableObjectBinding();
            this.scope.set("temp", tempBinding);
            this.scope.set("t", tempBinding);
            // Strings compare only with strings, everything else compares numerically
            this.scope.set(MoLangControlFlow.EQUAL, (Function) (context, arguments) -> {
                final Value left = arguments.next().eval();
                final Value right = arguments.next().eval();
                // A null on either side gives false; for example the strings 'a' and 'a' are
                // equal, while 'a' and the number 1 are not.
                final boolean equal = left != null && right != null && (left.isString() || right.isString()
                    ? left.isString() && right.isString() && left.getAsString().equals(right.getAsString())
                    : left.getAsNumber() == right.getAsNumber());
                return Value.of(equal);
            });
        }

        public Value eval(final String molang) throws IOException {
            return eval(MoLangEngine.parse(molang));
        }

        public Value eval(final List<Expression> expressions) {
            // Each call hands evaluate a fresh copy of the prepared scope, while the same Result
            // instance is passed every time.
            return MoLangControlFlow.evaluate(scope.copy(), expressions, result);
        }

        public Value eval(final List<Expression> expressions, final float current) {
            // Set on the prepared scope itself, so the value stays for later calls on this
            // Evaluation that do not set it.
            scope.set("this", NumberValue.of(current));
            return eval(expressions);
        }
    }
}
