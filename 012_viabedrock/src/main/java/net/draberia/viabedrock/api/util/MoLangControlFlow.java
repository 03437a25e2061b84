package net.draberia.viabedrock.api.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.FloatExpression;
import org.redlance.mocha.parser.ast.IdentifierExpression;
import org.redlance.mocha.parser.ast.StatementExpression;
import org.redlance.mocha.parser.ast.StringExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;
import org.redlance.mocha.runtime.ExecutionContext;
import org.redlance.mocha.runtime.ExpressionInterpreter;
import org.redlance.mocha.runtime.MolangInterpreter;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.ArrayValue;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

/**
 * Rewrites Molang expressions into calls of internal helper functions that implement control flow and
 * track the last loaded value.
 */
final class MoLangControlFlow {

    private static final String READ = "\u0000viabedrock_read";
    private static final String COALESCE = "\u0000viabedrock_coalesce";
    static final String EQUAL = "\u0000viabedrock_equal";
    static final String LOOP = "\u0000viabedrock_loop";
    static final String FOR_EACH = "\u0000viabedrock_for_each";
    static final String CONTINUE = "\u0000viabedrock_continue";
    private static final String RETURN = "\u0000viabedrock_return";
    private static final String BREAK = "\u0000viabedrock_break";

    private static final String LOAD = "\u0000viabedrock_load";
    private static final String STORE = "\u0000viabedrock_store";
    private static final String EXECUTE_SCOPE = "\u0000viabedrock_scope";

    private static final Set<String> RANDOM_MATH = Set.of("random", "random_integer", "die_roll", "die_roll_integer");
    private static final ObjectValue CONSTANT_MATH = MoLangMath.extend((ObjectValue) MolangInterpreter.standard().scope().get("math"));

    // Upper bound of loop iterations per evaluation
    private int remaining = 16_384;
    // Coalesce operators whose left side is being evaluated; elsewhere an unassigned variable reads as 0
    private int coalescing;

    private MoLangControlFlow(){
    }

    static List<Expression> lower(final List<Expression> expressions) throws IOException {
        if (expressions.size() == 1 && constantNumber(expressions.getFirst(), 0)) return List.of(quiet(expressions.getFirst()));
        return lower(expressions, 0);
    }

    private static List<Expression> lower(final List<Expression> expressions, final int depth) throws IOException {
        final var result = new ArrayList<Expression>(expressions.size());
        for (final var expression : expressions) result.add(lower(expression, depth));
        return List.copyOf(result);
    }

    private static Expression lower(final Expression expression, final int depth) throws IOException {
        if (depth > 64) throw new IOException("The Molang expression is too deeply nested");
        if (constantNumber(expression, depth)) return load(quiet(expression));
        if (expression instanceof final UnaryExpression unary) {
            final var value = lower(unary.expression(), depth + 1);
            return unary.op() == UnaryExpression.Op.RETURN ? call(RETURN, List.of(value)) : load(new UnaryExpression(unary.op(), value));
        }
        if (expression instanceof final StatementExpression statement) {
            return call(statement.op() == StatementExpression.Op.BREAK ? BREAK : CONTINUE, List.of());
        }
        if (expression instanceof final CallExpression function) {
            final var arguments = new ArrayList<Expression>();
            final var control = function.function() instanceof final IdentifierExpression identifier ? identifier.name().toLowerCase(Locale.ROOT) : "";
            final var math = math(function.function());
            for (var index = 0; index < function.arguments().size(); index++) {
                final var argument = function.arguments().get(index);
                if (control.equals("for_each") && index == 0) arguments.add(target(argument, depth + 1));
                else if ((control.equals("loop") && index == 1 || control.equals("for_each") && index == 2) && argument instanceof final ExecutionScopeExpression body) {
                    arguments.add(block(body, depth + 1));
                } else if (math || control.equals("loop") || control.equals("for_each") || (!constantNumber(argument, depth + 1) && !(argument instanceof StringExpression))) {
                    arguments.add(lower(argument, depth + 1));
                } else {
                    arguments.add(quiet(argument));
                }
            }
            if (control.equals("loop")) return call(LOOP, arguments);
            if (control.equals("for_each")) return load(call(FOR_EACH, arguments));
            return load(new CallExpression(callee(function.function(), depth + 1), List.copyOf(arguments)));
        }
        if (expression instanceof final BinaryExpression binary) {
            if (binary.op() == BinaryExpression.Op.ASSIGN) {
                final var value = temporary(binary.left()) && constantNumber(binary.right(), depth + 1) ? quiet(binary.right()) : lower(binary.right(), depth + 1);
                return call(STORE, List.of(target(binary.left(), depth + 1), value));
            }
            if (binary.op() == BinaryExpression.Op.NULL_COALESCE) return call(COALESCE, List.of(lower(binary.left(), depth + 1), lower(binary.right(), depth + 1)));
            if (binary.op() == BinaryExpression.Op.CONDITIONAL) return new BinaryExpression(binary.op(), lower(binary.left(), depth + 1), lower(binary.right(), depth + 1));
            final var inline = binary.op() != BinaryExpression.Op.AND && binary.op() != BinaryExpression.Op.OR;
            final var left = inline && constantNumber(binary.left(), depth + 1) ? quiet(binary.left()) : lower(binary.left(), depth + 1);
            final var right = inline && constantNumber(binary.right(), depth + 1) ? quiet(binary.right()) : lower(binary.right(), depth + 1);
            if (binary.op() == BinaryExpression.Op.EQ || binary.op() == BinaryExpression.Op.NEQ) {
                final var equality = call(EQUAL, List.of(left, right));
                return load(binary.op() == BinaryExpression.Op.EQ ? equality : new UnaryExpression(UnaryExpression.Op.LOGICAL_NEGATION, equality));
            }
            return load(new BinaryExpression(binary.op(), left, right));
        }
        if (expression instanceof final TernaryConditionalExpression ternary) {
            return new TernaryConditionalExpression(lower(ternary.condition(), depth + 1), lower(ternary.trueExpression(), depth + 1), lower(ternary.falseExpression(), depth + 1));
        }
        if (expression instanceof final ExecutionScopeExpression body) return call(EXECUTE_SCOPE, List.of(block(body, depth + 1)));
        if (expression instanceof final AccessExpression access) {
            final var object = lower(access.object(), depth + 1);
            return variable(access.object()) ? call(READ, List.of(object, new StringExpression(access.property()))) : load(new AccessExpression(object, access.property()));
        }
        if (expression instanceof final ArrayAccessExpression array) return load(new ArrayAccessExpression(lower(array.array(), depth + 1), lower(array.index(), depth + 1)));
        if (expression instanceof StringExpression || (expression instanceof final IdentifierExpression identifier && identifier.name().equalsIgnoreCase("this"))) {
            return load(expression);
        }
        return expression;
    }

    private static ExecutionScopeExpression block(final ExecutionScopeExpression body, final int depth) throws IOException {
        final var expressions = new ArrayList<Expression>(lower(body.expressions(), depth));
        expressions.add(load(FloatExpression.ZERO));
        return new ExecutionScopeExpression(List.copyOf(expressions));
    }

    private static Expression callee(final Expression expression, final int depth) throws IOException {
        return expression instanceof final AccessExpression access ? new AccessExpression(lower(access.object(), depth), access.property()) : expression;
    }

    private static boolean temporary(final Expression expression) {
        return expression instanceof final AccessExpression access
            ? access.object() instanceof final IdentifierExpression identifier ? identifier.name().equalsIgnoreCase("temp") || identifier.name().equalsIgnoreCase("t") : temporary(access.object())
            : false;
    }

    private static boolean math(final Expression expression) {
        return expression instanceof final AccessExpression access && access.object() instanceof final IdentifierExpression identifier && identifier.name().equalsIgnoreCase("math");
    }

    private static boolean constantNumber(final Expression expression, final int depth) {
        if (depth > 64) return false;
        return switch (expression) {
            case FloatExpression ignored -> true;
            case AccessExpression access -> math(access) && access.property().equalsIgnoreCase("pi");
            case UnaryExpression unary -> unary.op() != UnaryExpression.Op.RETURN && constantNumber(unary.expression(), depth + 1);
            case BinaryExpression binary -> binary.op() != BinaryExpression.Op.ASSIGN && binary.op() != BinaryExpression.Op.ARROW
                && binary.op() != BinaryExpression.Op.NULL_COALESCE && constantNumber(binary.left(), depth + 1) && constantNumber(binary.right(), depth + 1);
            case TernaryConditionalExpression conditional -> constantNumber(conditional.condition(), depth + 1)
                && constantNumber(conditional.trueExpression(), depth + 1) && constantNumber(conditional.falseExpression(), depth + 1);
            case CallExpression function -> math(function.function())
                && function.function() instanceof final AccessExpression access
                && !RANDOM_MATH.contains(access.property().toLowerCase(Locale.ROOT))
                && CONSTANT_MATH.get(access.property()) instanceof Function
                && function.arguments().stream().allMatch(argument -> constantNumber(argument, depth + 1));
            default -> false;
        };
    }

    private static Expression quiet(final Expression expression) {
        return switch (expression) {
            case BinaryExpression binary -> {
                final var left = quiet(binary.left());
                final var right = quiet(binary.right());
                if (binary.op() == BinaryExpression.Op.EQ || binary.op() == BinaryExpression.Op.NEQ) {
                    final var equality = call(EQUAL, List.of(left, right));
                    yield binary.op() == BinaryExpression.Op.EQ ? equality : new UnaryExpression(UnaryExpression.Op.LOGICAL_NEGATION, equality);
                }
                yield new BinaryExpression(binary.op(), left, right);
            }
            case UnaryExpression unary -> new UnaryExpression(unary.op(), quiet(unary.expression()));
            case TernaryConditionalExpression conditional ->
                new TernaryConditionalExpression(quiet(conditional.condition()), quiet(conditional.trueExpression()), quiet(conditional.falseExpression()));
            case CallExpression function ->
                new CallExpression(function.function(), function.arguments().stream().map(MoLangControlFlow::quiet).toList());
            default -> expression;
        };
    }

    private static Expression load(final Expression expression) {
        return call(LOAD, List.of(expression));
    }

    private static Expression target(final Expression expression, final int depth) throws IOException {
        return expression instanceof final AccessExpression access ? new AccessExpression(lower(access.object(), depth + 1), access.property()) : lower(expression, depth);
    }

    private static boolean variable(final Expression expression) {
        return switch (expression) {
            case IdentifierExpression identifier -> switch (identifier.name().toLowerCase(Locale.ROOT)) {
                case "variable", "v", "temp", "t", "context", "c" -> true;
                default -> false;
            };
            case AccessExpression access -> variable(access.object());
            case ArrayAccessExpression array -> variable(array.array());
            case null, default -> false;
        };
    }

    private static CallExpression call(final String name, final List<Expression> arguments) {
        return new CallExpression(new IdentifierExpression(name), arguments);
    }

    static Value evaluate(final Scope scope, final List<Expression> expressions, final Result result) {
        final var runtime = new MoLangControlFlow();
        scope.set(LOAD, (Function) (context, arguments) -> {
            final var current = arguments.next().eval();
            result.set(current);
            return current;
        });
        scope.set(READ, (Function) (context, arguments) -> {
            final var object = arguments.next().eval();
            final var name = arguments.next().eval().getAsString();
            if (!(object instanceof final ObjectValue binding)) {
                result.set(NumberValue.zero());
                if (runtime.coalescing == 0) return NumberValue.zero();
                throw FlowSignal.UNDEFINED;
            }
            final var property = binding.getProperty(name);
            if (property == null) {
                result.set(NumberValue.zero());
                if (runtime.coalescing == 0) return NumberValue.zero();
                throw FlowSignal.UNDEFINED;
            }
            final var current = property.value();
            result.reference = () -> requireProperty(binding, name);
            return current;
        });
        scope.set(STORE, (Function) (context, arguments) -> {
            final var target = (AccessExpression) arguments.next().expression();
            final var current = arguments.next().eval();
            final var object = context.eval(target.object());
            if (object instanceof final ObjectValue binding) binding.set(target.property(), current instanceof NumberValue && !Float.isFinite(current.getAsNumber()) ? NumberValue.zero() : current);
            return result.value();
        });
        scope.set(EXECUTE_SCOPE, (Function) (context, arguments) -> {
            final var body = (Function<Object>) arguments.next().eval();
            return body.evaluate(context);
        });
        scope.set(COALESCE, (Function) (context, arguments) -> {
            final var left = arguments.next();
            final var right = arguments.next();
            runtime.coalescing++;
            try {
                return left.eval();
            } catch (final FlowSignal signal) {
                if (signal.kind != FlowKind.UNDEFINED) throw signal;
                result.set(NumberValue.zero());
            } finally {
                runtime.coalescing--;
            }
            return right.eval();
        });
        scope.set(RETURN, (Function) (context, arguments) -> {
            throw new FlowSignal(FlowKind.RETURN, arguments.next().eval());
        });
        scope.set(BREAK, (Function) (context, arguments) -> {
            throw FlowSignal.BREAK;
        });
        scope.set(CONTINUE, (Function) (context, arguments) -> {
            throw FlowSignal.CONTINUE;
        });
        scope.set(LOOP, (Function) (context, arguments) -> {
            var remaining = arguments.next().eval().getAsNumber();
            final var body = arguments.next().eval();
            while (remaining > 0 && runtime.iteration(context, body)) remaining -= 1;
            return result.value();
        });
        scope.set(FOR_EACH, (Function) (context, arguments) -> {
            final var target = (AccessExpression) arguments.next().expression();
            final var source = arguments.next().eval();
            final var body = arguments.next().eval();
            if (source instanceof final ArrayValue array) {
                for (final var current : array.values()) {
                    final var object = context.eval(target.object());
                    if (object instanceof final MutableObjectBinding binding) binding.set(target.property(), current);
                    if (!runtime.iteration(context, body)) break;
                }
            }
            return NumberValue.zero();
        });
        scope.readOnly(true);
        final var evaluator = new ExpressionInterpreter<Void>(null, scope);
        evaluator.warnOnReflectiveFunctionUsage(false);
        Value value = NumberValue.zero();
        try {
            for (final var expression : expressions) value = expression.visit(evaluator);
            return value;
        } catch (final FlowSignal signal) {
            if (signal.kind == FlowKind.UNDEFINED || signal.kind == FlowKind.LIMIT) result.set(NumberValue.zero());
            return signal.value;
        }
    }

    private static Value requireProperty(final ObjectValue object, final String name) {
        final var property = object.getProperty(name);
        if (property == null) throw FlowSignal.UNDEFINED;
        return property.value();
    }

    // Runs one loop body; returns false when the loop should stop
    private boolean iteration(final ExecutionContext<Object> context, final Value body) {
        if (remaining-- <= 0) throw FlowSignal.LIMIT;
        try {
            ((Function) body).evaluate(context);
            return true;
        } catch (final FlowSignal signal) {
            return switch (signal.kind) {
                case BREAK -> false;
                case CONTINUE -> true;
                default -> throw signal;
            };
        }
    }

    static final class Result {
        private Supplier<Value> reference = NumberValue::zero;

        private void set(final Value value) {
            reference = () -> value;
        }

        private Value value() {
            return reference.get();
        }
    }

    private enum FlowKind {
        RETURN,
        BREAK,
        CONTINUE,
        LIMIT,
        UNDEFINED
    }

    private static final class FlowSignal extends RuntimeException {
        private static final FlowSignal BREAK = new FlowSignal(FlowKind.BREAK, NumberValue.zero());
        private static final FlowSignal CONTINUE = new FlowSignal(FlowKind.CONTINUE, NumberValue.zero());
        private static final FlowSignal UNDEFINED = new FlowSignal(FlowKind.UNDEFINED, NumberValue.zero());
        private static final FlowSignal LIMIT = new FlowSignal(FlowKind.LIMIT, NumberValue.zero());

        private final FlowKind kind;
        private final Value value;

        private FlowSignal(final FlowKind kind, final Value value) {
            super(null, null, false, false);
            this.kind = kind;
            this.value = value;
        }
    }
}
