/*
 * Checks and rewrites Molang recipe conditions, then evaluates them against a set of item tags.
 * `compile` parses the text and walks the syntax tree. The walk rejects unknown namespaces,
 * identifiers and node kinds, wrong `math` argument counts, writes to read-only targets, and
 * unparenthesized assignment arguments. It also turns bare `q.any_tag` or `q.all_tags` reads into
 * calls, then passes the checked tree to `MoLangEngine.compile`. An instance exists only after a
 * successful `compile`. `matches` can then be called repeatedly: each call binds the query
 * functions and empty variable objects into the interpreter scope before evaluating, and turns the
 * result into a boolean.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.draberia.viabedrock.api.util.Fnv1;
import net.draberia.viabedrock.api.util.MoLangEngine;
import net.draberia.viabedrock.api.util.MoLangMath;
import net.draberia.viabedrock.api.util.MoLangParser;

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
import org.redlance.mocha.runtime.MolangInterpreter;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public final class RecipeMolangExpression {

    /**
     * These are the only properties accepted after `q` or `query`; `matches` binds exactly these
     * two names to tag query functions.
     */
    private static final Set<String> TAG_QUERIES = Set.of("any_tag", "all_tags");
    /**
     * These namespaces may be read but never called; only `v`, `variable`, `t` and `temp` may also
     * be assigned, so `c` and `context` are read-only.
     */
    private static final Set<String> VARIABLE_NAMESPACES = Set.of("v", "variable", "t", "temp", "c", "context");
    private static final Set<String> CONTROL_FUNCTIONS = Set.of("loop", "for_each");
    /**
     * Answers null for every key; `matches` binds it to `v`, `variable`, `c` and `context`, so no
     * variable read finds a stored value.
     */
    private static final ObjectValue ABSENT_VARIABLES = key -> null;

    private final List<Expression> expressions;

    private RecipeMolangExpression(final List<Expression> expressions) {
        this.expressions = List.copyOf(expressions);
    }

    /**
     * Null or blank text yields empty, and so does any parse or check failure reported as
     * `IOException`; that is the only exception type caught here.
     */
    public static Optional<RecipeMolangExpression> compile(final String expression) {
        if (expression == null || expression.isBlank()) {
            return Optional.empty();
        }

        try {
            final MoLangParser.Syntax syntax = MoLangParser.parseSyntax(expression);
            // The extended `math` object is used only during checking, to confirm that a named
            // member exists and that called members are functions.
            final ObjectValue math = MoLangMath.extend((ObjectValue) MolangInterpreter.standard().scope().get("math"));
            return Optional.of(new RecipeMolangExpression(MoLangEngine.compile(compile(syntax.expressions(), math, syntax))));
        } catch (final IOException e) {
            return Optional.empty();
        }
    }

    private static List<Expression> compile(final List<Expression> expressions, final ObjectValue math, final MoLangParser.Syntax syntax) throws IOException {
        final List<Expression> compiled = new ArrayList<>(expressions.size());
        for (final Expression expression : expressions) {
            compiled.add(compile(expression, false, math, syntax));
        }

        return List.copyOf(compiled);
    }

    /**
     * `called` is true only for the function part of a call, so an access is checked as a callee
     * there and as a value everywhere else. Children are rebuilt from their checked forms, and
     * leaf nodes are returned unchanged.
     */
    private static Expression compile(final Expression expression, final boolean called, final ObjectValue math, final MoLangParser.Syntax syntax) throws IOException {
        if (expression instanceof final CallExpression call) {
            if (call.function() instanceof final AccessExpression access && access.object() instanceof final IdentifierExpression namespace) {
                if (isQuery(namespace.name()) && call.arguments().isEmpty()) {
                    throw new IOException("A tag query requires an argument list with at least one value");
                } else if (namespace.name().equalsIgnoreCase("math")) {
                    // Unknown names map to -1, which never equals an argument count, so
                    // `math.foo(x)` fails here; `math.sin(1, 2)` fails because 1 differs from 2.
                    if (mathArguments(access.property().toLowerCase(Locale.ROOT)) != call.arguments().size()) {
                        throw new IOException("Incorrect math argument count");
                    }
                    for (final Expression argument : call.arguments()) {
                        numericOperand(argument);
                    }
                } else if (isQuery(namespace.name())) {
                    for (final Expression argument : call.arguments()) {
                        tagOperand(argument);
                    }
                }
            }
            for (final Expression argument : call.arguments()) {
                // Assignment without parentheses is allowed only as the sole argument, so `f(v.x =
                // 1)` passes while `f(a, v.x = 1)` throws.
                argumentSyntax(argument, call.arguments().size() == 1, syntax);
            }
            return new CallExpression(compile(call.function(), true, math, syntax), compile(call.arguments(), math, syntax));
        } else if (expression instanceof final AccessExpression access) {
            if (access.object() instanceof final IdentifierExpression namespace) {
                final String name = namespace.name().toLowerCase(Locale.ROOT);
                final String property = access.property().toLowerCase(Locale.ROOT);
                if (isQuery(name)) {
                    if (!TAG_QUERIES.contains(property)) throw new IOException("Query outside the native tags context");
                    // A bare `q.any_tag` becomes a zero-argument call, which the tag query answers
                    // with false; a called access is left for the enclosing call to supply
                    // arguments.
                    return called ? access : new CallExpression(access, List.of());
                } else if (name.equals("math")) {
                    // A called member needs a known arity and a `Function` value; an uncalled
                    // member may only be `pi`. Either way it must exist in the extended object.
                    if (math.getProperty(property) == null || (called ? mathArguments(property) < 0 || !(math.get(property) instanceof Function) : !property.equals("pi"))) {
                        throw new IOException("Unknown math member");
                    }
                } else if (!VARIABLE_NAMESPACES.contains(name) || called) {
                    throw new IOException("Unknown expression namespace or function");
                }
                return access;
            } else if (called) {
                throw new IOException("A value cannot be called as a function");
            }
            // A non-identifier object, such as `v.a` in `v.a.b`, is checked recursively; the
            // property name is kept as written.
            return new AccessExpression(compile(access.object(), false, math, syntax), access.property());
        } else if (expression instanceof final IdentifierExpression identifier) {
            // A bare identifier passes only when it is `this`, or when it is `loop` or `for_each`
            // in call position.
            if (!called || !CONTROL_FUNCTIONS.contains(identifier.name().toLowerCase(Locale.ROOT))) {
                if (!identifier.name().equalsIgnoreCase("this")) throw new IOException("Unknown expression identifier");
            }
            return expression;
        } else if (expression instanceof final BinaryExpression binary) {
            if (binary.op() == BinaryExpression.Op.ASSIGN && !writable(binary.left())) throw new IOException("The expression target is read-only");
            switch (binary.op()) {
                // Only arithmetic and logical operands are barred from being direct assignments;
                // comparisons and other operators pass unchecked here.
                case ADD, SUB, MUL, DIV, AND, OR -> {
                    numericOperand(binary.left());
                    numericOperand(binary.right());
                }
                default -> {
                }
            }
            return new BinaryExpression(binary.op(), compile(binary.left(), false, math, syntax), compile(binary.right(), false, math, syntax));
        } else if (expression instanceof final UnaryExpression unary) {
            // A return whose operand contains another return is rejected; every other unary
            // operand must not be a direct assignment.
            if (unary.op() == UnaryExpression.Op.RETURN) {
                if (containsReturn(unary.expression())) throw new IOException("A returned scope cannot itself return");
            } else {
                numericOperand(unary.expression());
            }
            return new UnaryExpression(unary.op(), compile(unary.expression(), false, math, syntax));
        } else if (expression instanceof final TernaryConditionalExpression ternary) {
            return new TernaryConditionalExpression(
                    compile(ternary.condition(), false, math, syntax),
                    compile(ternary.trueExpression(), false, math, syntax),
                    compile(ternary.falseExpression(), false, math, syntax)
            );
        } else if (expression instanceof final ExecutionScopeExpression block) {
            return new ExecutionScopeExpression(compile(block.expressions(), math, syntax));
        } else if (expression instanceof final ArrayAccessExpression array) {
            return new ArrayAccessExpression(compile(array.array(), false, math, syntax), compile(array.index(), false, math, syntax));
        } else if (!(expression instanceof FloatExpression) && !(expression instanceof StringExpression) && !(expression instanceof StatementExpression)) {
            throw new IOException("Unknown expression node");
        }
        return expression;
    }

    /**
     * Searches every child except access property names; leaves fall through to false.
     */
    private static boolean containsReturn(final Expression expression) {
        return switch (expression) {
            case UnaryExpression u -> u.op() == UnaryExpression.Op.RETURN || containsReturn(u.expression());
            case BinaryExpression b -> containsReturn(b.left()) || containsReturn(b.right());
            case TernaryConditionalExpression t -> containsReturn(t.condition()) || containsReturn(t.trueExpression()) || containsReturn(t.falseExpression());
            case ExecutionScopeExpression s -> s.expressions().stream().anyMatch(RecipeMolangExpression::containsReturn);
            case CallExpression c -> containsReturn(c.function()) || c.arguments().stream().anyMatch(RecipeMolangExpression::containsReturn);
            case ArrayAccessExpression a -> containsReturn(a.array()) || containsReturn(a.index());
            case AccessExpression a -> containsReturn(a.object());
            default -> false;
        };
    }

    /**
     * Only a top-level assignment is refused; one nested inside a scope or call is not seen here.
     */
    private static void numericOperand(final Expression expression) throws IOException {
        if (expression instanceof final BinaryExpression binary && binary.op() == BinaryExpression.Op.ASSIGN) {
            throw new IOException("An assignment is not a numeric operand");
        }
    }

    /**
     * A scope is rejected directly, in either ternary branch, or on the right of a conditional
     * operator; conditions themselves are not inspected.
     */
    private static void tagOperand(final Expression expression) throws IOException {
        if (expression instanceof ExecutionScopeExpression) {
            throw new IOException("A tag argument cannot be a scope");
        } else if (expression instanceof final TernaryConditionalExpression ternary) {
            tagOperand(ternary.trueExpression());
            tagOperand(ternary.falseExpression());
        } else if (expression instanceof final BinaryExpression binary && binary.op() == BinaryExpression.Op.CONDITIONAL) {
            tagOperand(binary.right());
        }
    }

    /**
     * Parenthesized, scope and call arguments end the descent; inside any other operator tree
     * every nested assignment needs parentheses.
     */
    private static void argumentSyntax(final Expression expression, final boolean allowAssignment, final MoLangParser.Syntax syntax) throws IOException {
        if (syntax.isParenthesized(expression) || expression instanceof ExecutionScopeExpression || expression instanceof CallExpression) return;
        if (expression instanceof final BinaryExpression binary) {
            if (binary.op() == BinaryExpression.Op.ASSIGN && !allowAssignment) throw new IOException("An assignment argument requires parentheses");
            argumentSyntax(binary.left(), false, syntax);
            argumentSyntax(binary.right(), false, syntax);
        } else if (expression instanceof final TernaryConditionalExpression ternary) {
            argumentSyntax(ternary.condition(), false, syntax);
            argumentSyntax(ternary.trueExpression(), false, syntax);
            argumentSyntax(ternary.falseExpression(), false, syntax);
        } else if (expression instanceof final UnaryExpression unary) {
            argumentSyntax(unary.expression(), false, syntax);
        }
    }

    /**
     * Follows access and index chains down to the root namespace, so `v.a.b = 1` and `t.list[0] =
     * 1` are writable but `c.x = 1` is not.
     */
    private static boolean writable(final Expression expression) {
        if (expression instanceof final AccessExpression access) {
            if (access.object() instanceof final IdentifierExpression namespace) {
                return switch (namespace.name().toLowerCase(Locale.ROOT)) {
                    case "v", "variable", "t", "temp" -> true;
                    default -> false;
                };
            }
            return writable(access.object());
        } else if (expression instanceof final ArrayAccessExpression array) {
            return writable(array.array());
        }

        return false;
    }

    /**
     * Gives the fixed argument count of each known `math` function, or -1 for any other name; the
     * checker treats -1 as not callable.
     */
    private static int mathArguments(final String name) {
        return switch (name) {
            case "abs", "acos", "asin", "atan", "ceil", "cos", "exp", "floor", "hermite_blend", "ln", "min_angle", "round", "sign", "sin", "sqrt", "trunc" -> 1;
            case "atan2", "copy_sign", "max", "min", "mod", "pow", "random", "random_integer" -> 2;
            case "clamp", "die_roll", "die_roll_integer", "ease_in_back", "ease_in_bounce", "ease_in_circ", "ease_in_cubic", "ease_in_elastic", "ease_in_expo",
                 "ease_in_out_back", "ease_in_out_bounce", "ease_in_out_circ", "ease_in_out_cubic", "ease_in_out_elastic", "ease_in_out_expo", "ease_in_out_quad",
                 "ease_in_out_quart", "ease_in_out_quint", "ease_in_out_sine", "ease_in_quad", "ease_in_quart", "ease_in_quint", "ease_in_sine", "ease_out_back",
                 "ease_out_bounce", "ease_out_circ", "ease_out_cubic", "ease_out_elastic", "ease_out_expo", "ease_out_quad", "ease_out_quart", "ease_out_quint",
                 "ease_out_sine", "inverse_lerp", "lerp", "lerprotate" -> 3;
            default -> -1;
        };
    }

    private static boolean isQuery(final String name) {
        return name.equalsIgnoreCase("q") || name.equalsIgnoreCase("query");
    }

    /**
     * Tags are hashed once into a set, so duplicates collapse; `t` and `temp` are not rebound
     * here.
     */
    public boolean matches(final Collection<String> tags) {
        final Scope scope = MolangInterpreter.standard().scope();
        final MutableObjectBinding queries = new MutableObjectBinding();
        final Set<Long> tagHashes = new HashSet<>();
        tags.forEach(tag -> tagHashes.add(tagHash(tag)));
        queries.set("any_tag", tagQuery(tagHashes, false));
        queries.set("all_tags", tagQuery(tagHashes, true));
        scope.set("q", queries);
        scope.set("query", queries);
        scope.set("v", ABSENT_VARIABLES);
        scope.set("variable", ABSENT_VARIABLES);
        scope.set("c", ABSENT_VARIABLES);
        scope.set("context", ABSENT_VARIABLES);

        final Value value = MoLangEngine.eval(scope, this.expressions);
        if (value.isString()) {
            // A string result is truthy by the float reinterpretation of its tag hash bits
            return Float.intBitsToFloat((int) tagHash(value.getAsString())) != 0.0F;
        }
        // A numeric result is true exactly when it is nonzero.
        return value.getAsNumber() != 0.0F;
    }

    /**
     * An empty tag, or one starting with NUL, maps to 0 instead of being hashed; other text is
     * hashed with 64-bit FNV-1 over its UTF-8 bytes.
     */
    private static long tagHash(final String tag) {
        // Only the text before the first NUL character is hashed
        final int end = tag.indexOf('\0');
        final String tagWithoutPadding = end < 0 ? tag : tag.substring(0, end);
        return tagWithoutPadding.isEmpty() ? 0L : Fnv1.fnv1_64(tagWithoutPadding.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * With `all` false, the query returns true at the first argument found; with `all` true, it
     * returns false at the first argument missing. With tags {a, b}, `any_tag('c', 'a')` skips `c`
     * and returns true at `a`, while `all_tags('a', 'c')` passes `a` and returns false at `c`.
     */
    private static Function<Object> tagQuery(final Set<Long> tags, final boolean all) {
        return (context, arguments) -> {
            if (arguments.length() == 0) return Value.of(false);

            for (int i = 0; i < arguments.length(); i++) {
                // Arguments are evaluated one at a time, so any after an early return are never
                // evaluated.
                final Value argument = arguments.next().eval();
                // Numeric arguments carry the low 32 bits of a tag hash in the raw bits of the float
                final boolean contains = argument.isString() ? tags.contains(tagHash(argument.getAsString()))
                        : tags.stream().anyMatch(tag -> tag.intValue() == Float.floatToRawIntBits(argument.getAsNumber()));
                if (contains != all) return Value.of(contains);
            }
            return Value.of(all);
        };
    }

}
