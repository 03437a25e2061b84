package net.draberia.viabedrock.api.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.IdentifierExpression;
import org.redlance.mocha.parser.ast.StatementExpression;
import org.redlance.mocha.parser.ast.StringExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;
import org.redlance.mocha.runtime.ExecutionContext;
import org.redlance.mocha.runtime.ExpressionInterpreter;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.ArrayValue;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

final class MoLangControlFlow {

    private static final String READ = "\u0000viabedrock_read";
    private static final String COALESCE = "\u0000viabedrock_coalesce";
    static final String EQUAL = "\u0000viabedrock_equal";
    static final String LOOP = "\u0000viabedrock_loop";
    static final String FOR_EACH = "\u0000viabedrock_for_each";
    static final String CONTINUE = "\u0000viabedrock_continue";
    private static final String RETURN = "\u0000viabedrock_return";
    private static final String BREAK = "\u0000viabedrock_break";

    private int remaining = 16_384;
    /**
     * Coalesce operators whose left side is being evaluated. Only there does an unassigned
     * variable stay undefined; elsewhere it reads as 0.
     */
    private int coalescing;

    static List<Expression> lower(final List<Expression> expressions) throws IOException {
        return lower(expressions, 0);
    }

    private static List<Expression> lower(final List<Expression> expressions, final int depth) throws IOException {
        final List<Expression> result = new ArrayList<>(expressions.size());
        for (final Expression expression : expressions) {
            result.add(lower(expression, depth));
        }
        return List.copyOf(result);
    }

    private static Expression lower(final Expression expression, final int depth) throws IOException {
        if (depth > 64) {
            throw new IOException("The Molang expression is too deeply nested");
        }
        if (expression instanceof final UnaryExpression unary) {
            final Expression value = lower(unary.expression(), depth + 1);
            return unary.op() == UnaryExpression.Op.RETURN ? call(RETURN, List.of(value)) : new UnaryExpression(unary.op(), value);
        }
        if (expression instanceof final StatementExpression statement) {
            return call(statement.op() == StatementExpression.Op.BREAK ? BREAK : CONTINUE, List.of());
        }
        if (expression instanceof final CallExpression function) {
            final List<Expression> arguments = new ArrayList<>();
            for (int index = 0; index < function.arguments().size(); index++) {
                final Expression argument = function.arguments().get(index);
                final boolean assignmentTarget = index == 0 && function.function() instanceof final IdentifierExpression identifier && identifier.name().equalsIgnoreCase("for_each");
                arguments.add(assignmentTarget ? target(argument, depth + 1) : lower(argument, depth + 1));
            }
            if (function.function() instanceof final IdentifierExpression identifier) {
                if (identifier.name().equalsIgnoreCase("loop")) {
                    return call(LOOP, arguments);
                }
                if (identifier.name().equalsIgnoreCase("for_each")) {
                    return call(FOR_EACH, arguments);
                }
            }
            return new CallExpression(lower(function.function(), depth + 1), List.copyOf(arguments));
        }
        if (expression instanceof final BinaryExpression binary) {
            final Expression left = binary.op() == BinaryExpression.Op.ASSIGN ? target(binary.left(), depth + 1) : lower(binary.left(), depth + 1);
            final Expression right = lower(binary.right(), depth + 1);
            if (binary.op() == BinaryExpression.Op.NULL_COALESCE) {
                return call(COALESCE, List.of(left, right));
            }
            if (binary.op() == BinaryExpression.Op.EQ || binary.op() == BinaryExpression.Op.NEQ) {
                final Expression equality = call(EQUAL, List.of(left, right));
                return binary.op() == BinaryExpression.Op.EQ ? equality : new UnaryExpression(UnaryExpression.Op.LOGICAL_NEGATION, equality);
            }
            return new BinaryExpression(binary.op(), left, right);
        }
        if (expression instanceof final TernaryConditionalExpression ternary) {
            return new TernaryConditionalExpression(lower(ternary.condition(), depth + 1), lower(ternary.trueExpression(), depth + 1), lower(ternary.falseExpression(), depth + 1));
        }
        if (expression instanceof final ExecutionScopeExpression scope) {
            return new ExecutionScopeExpression(lower(scope.expressions(), depth + 1));
        }
        if (expression instanceof final AccessExpression access) {
            final Expression object = lower(access.object(), depth + 1);
            return variable(access.object()) ? call(READ, List.of(object, new StringExpression(access.property()))) : new AccessExpression(object, access.property());
        }
        if (expression instanceof final ArrayAccessExpression array) {
            return new ArrayAccessExpression(lower(array.array(), depth + 1), lower(array.index(), depth + 1));
        }
        return expression;
    }

    private static Expression target(final Expression expression, final int depth) throws IOException {
        return expression instanceof final AccessExpression access ? new AccessExpression(lower(access.object(), depth + 1), access.property()) : lower(expression, depth);
    }

    private static boolean variable(final Expression expression) {
        if (expression instanceof final IdentifierExpression identifier) {
            return switch (identifier.name().toLowerCase(Locale.ROOT)) {
                case "variable", "v", "temp", "t", "context", "c" -> true;
                default -> false;
            };
        }
        if (expression instanceof final AccessExpression access) {
            return variable(access.object());
        }
        if (expression instanceof final ArrayAccessExpression array) {
            return variable(array.array());
        }
        return false;
    }

    private static CallExpression call(final String name, final List<Expression> arguments) {
        return new CallExpression(new IdentifierExpression(name), arguments);
    }

    static Value evaluate(final Scope scope, final List<Expression> expressions) {
        final MoLangControlFlow runtime = new MoLangControlFlow();
        scope.set(READ, (Function<Object>) (context, arguments) -> {
            final Value object = arguments.next().eval();
            final String name = arguments.next().eval().getAsString();
            if (object instanceof final ObjectValue binding && binding.getProperty(name) != null) {
                return requireProperty(binding, name);
            }
            if (runtime.coalescing == 0) {
                return NumberValue.zero();
            }
            throw FlowSignal.UNDEFINED;
        });
        scope.set(COALESCE, (Function<Object>) (context, arguments) -> {
            final Function.Argument left = arguments.next();
            final Function.Argument right = arguments.next();
            runtime.coalescing++;
            try {
                return left.eval();
            } catch (final FlowSignal signal) {
                if (signal.kind != FlowKind.UNDEFINED) {
                    throw signal;
                }
            } finally {
                runtime.coalescing--;
            }
            return right.eval();
        });
        scope.set(RETURN, (Function<Object>) (context, arguments) -> {
            throw new FlowSignal(FlowKind.RETURN, arguments.next().eval());
        });
        scope.set(BREAK, (Function<Object>) (context, arguments) -> {
            throw FlowSignal.BREAK;
        });
        scope.set(CONTINUE, (Function<Object>) (context, arguments) -> {
            throw FlowSignal.CONTINUE;
        });
        scope.set(LOOP, (Function<Object>) (context, arguments) -> {
            float remaining = arguments.next().eval().getAsNumber();
            final Value body = arguments.next().eval();
            for (; remaining > 0 && runtime.iteration(context, body); remaining--) {
                // The count is evaluated once before entering the loop.
            }
            return NumberValue.zero();
        });
        scope.set(FOR_EACH, (Function<Object>) (context, arguments) -> {
            final AccessExpression target = (AccessExpression) arguments.next().expression();
            final Value source = arguments.next().eval();
            final Value body = arguments.next().eval();
            if (source instanceof final ArrayValue array) {
                for (final Value value : array.values()) {
                    final Value object = context.eval(target.object());
                    if (object instanceof final MutableObjectBinding binding) {
                        binding.set(target.property(), value);
                    }
                    if (!runtime.iteration(context, body)) {
                        break;
                    }
                }
            }
            return NumberValue.zero();
        });
        scope.readOnly(true);
        final ExpressionInterpreter<Void> evaluator = new ExpressionInterpreter<>(null, scope);
        evaluator.warnOnReflectiveFunctionUsage(false);
        Value result = NumberValue.zero();
        try {
            for (final Expression expression : expressions) {
                result = expression.visit(evaluator);
            }
        } catch (final FlowSignal signal) {
            result = signal.value;
        }
        return result;
    }

    private static Value requireProperty(final ObjectValue object, final String name) {
        final ObjectProperty property = object.getProperty(name);
        if (property == null) {
            throw FlowSignal.UNDEFINED;
        }
        return property.value();
    }

    private boolean iteration(final ExecutionContext<Object> context, final Value body) {
        if (remaining-- <= 0) {
            throw FlowSignal.LIMIT;
        }
        try {
            ((Function<Object>) body).evaluate(context);
            return true;
        } catch (final FlowSignal signal) {
            return switch (signal.kind) {
                case BREAK -> false;
                case CONTINUE -> true;
                default -> throw signal;
            };
        }
    }

    private MoLangControlFlow() {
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
