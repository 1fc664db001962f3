/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.objectweb.asm.Type;

/**
 * Selects methods. The text form is one or more terms
 * <code>execution( &lt;return type&gt; &lt;class&gt; &lt;method&gt;(&lt;params&gt;) )</code> joined
 * with OR, AND, NOT and parentheses. In names '*' matches any characters; a class written +Name also
 * matches every subtype of Name; params are "..." (any) or a comma list of type names.
 */
public abstract class PointcutExpression {

    abstract boolean matches(ClassTypes type, String methodName, String methodDesc);

    public static class Factory {
        /** Parses the text form; malformed text throws IllegalArgumentException. */
        public static PointcutExpression parse(String text) {
            if (text == null) {
                throw new IllegalArgumentException("No pointcut expression");
            }
            Parser parser = new Parser(text);
            PointcutExpression expression = parser.parseOr();
            if (!parser.atEnd()) {
                throw new IllegalArgumentException("Unexpected text at " + parser.pos + " in pointcut: " + text);
            }
            return expression;
        }
    }

    private static final class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        boolean atEnd() {
            skipBlanks();
            return pos >= text.length();
        }

        void skipBlanks() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean word(String word) {
            skipBlanks();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                && (end >= text.length() || !Character.isJavaIdentifierPart(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        boolean symbol(char c) {
            skipBlanks();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        PointcutExpression parseOr() {
            PointcutExpression left = parseAnd();
            while (word("OR")) {
                left = new Junction(left, parseAnd(), true);
            }
            return left;
        }

        PointcutExpression parseAnd() {
            PointcutExpression left = parseFactor();
            while (word("AND")) {
                left = new Junction(left, parseFactor(), false);
            }
            return left;
        }

        PointcutExpression parseFactor() {
            if (word("NOT")) {
                return new Not(parseFactor());
            }
            if (symbol('(')) {
                PointcutExpression inner = parseOr();
                if (!symbol(')')) {
                    throw new IllegalArgumentException("Missing ')' at " + pos + " in pointcut: " + text);
                }
                return inner;
            }
            if (word("execution") && symbol('(')) {
                int start = pos;
                int depth = 1;
                while (pos < text.length() && depth > 0) {
                    char c = text.charAt(pos++);
                    depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                }
                if (depth != 0) {
                    throw new IllegalArgumentException("Unbalanced parentheses in pointcut: " + text);
                }
                return new Execution(text.substring(start, pos - 1));
            }
            throw new IllegalArgumentException("Expected execution(...), NOT or '(' at " + pos + " in pointcut: " + text);
        }
    }

    private static final class Junction extends PointcutExpression {
        final PointcutExpression left;
        final PointcutExpression right;
        final boolean or;

        Junction(PointcutExpression left, PointcutExpression right, boolean or) {
            this.left = left;
            this.right = right;
            this.or = or;
        }

        boolean matches(ClassTypes type, String methodName, String methodDesc) {
            return or ? left.matches(type, methodName, methodDesc) || right.matches(type, methodName, methodDesc)
                      : left.matches(type, methodName, methodDesc) && right.matches(type, methodName, methodDesc);
        }

        public String toString() {
            return "(" + left + (or ? " OR " : " AND ") + right + ")";
        }
    }

    private static final class Not extends PointcutExpression {
        final PointcutExpression inner;

        Not(PointcutExpression inner) {
            this.inner = inner;
        }

        boolean matches(ClassTypes type, String methodName, String methodDesc) {
            return !inner.matches(type, methodName, methodDesc);
        }

        public String toString() {
            return "NOT " + inner;
        }
    }

    private static final class Execution extends PointcutExpression {
        final String source;
        final Pattern returnType;
        final Pattern className;
        final boolean withSubtypes;
        final String methodText;
        final Pattern methodName;
        final List<Pattern> params; // null for any parameters

        Execution(String source) {
            this.source = source;
            int open = source.indexOf('(');
            int close = source.lastIndexOf(')');
            if (open < 0 || close < open || source.substring(close + 1).trim().length() > 0) {
                throw new IllegalArgumentException("Expected '<return type> <class> <method>(<params>)' but got: " + source);
            }
            String[] head = source.substring(0, open).trim().split("\\s+");
            if (head.length != 3) {
                throw new IllegalArgumentException("Expected '<return type> <class> <method>(<params>)' but got: " + source);
            }
            returnType = glob(head[0]);
            withSubtypes = head[1].startsWith("+");
            className = glob(withSubtypes ? head[1].substring(1) : head[1]);
            methodText = head[2];
            methodName = glob(methodText);
            String paramText = source.substring(open + 1, close).trim();
            if (paramText.equals("...")) {
                params = null;
            } else {
                params = new ArrayList<Pattern>();
                if (paramText.length() > 0) {
                    for (String param : paramText.split(",")) {
                        param = param.trim();
                        if (param.length() == 0 || param.contains(" ")) {
                            throw new IllegalArgumentException("Invalid parameter list in: " + source);
                        }
                        params.add(glob(param));
                    }
                }
            }
        }

        boolean matches(ClassTypes type, String name, String desc) {
            // constructors are only selected by their own name, never by a wildcard
            if (name.startsWith("<") ? !name.equals(methodText) : !methodName.matcher(name).matches()) {
                return false;
            }
            if (!returnType.matcher(Type.getReturnType(desc).getClassName()).matches()) {
                return false;
            }
            if (params != null) {
                Type[] args = Type.getArgumentTypes(desc);
                if (args.length != params.size()) {
                    return false;
                }
                for (int i = 0; i < args.length; i++) {
                    if (!params.get(i).matcher(args[i].getClassName()).matches()) {
                        return false;
                    }
                }
            }
            if (className.matcher(type.getName()).matches()) {
                return true;
            }
            if (withSubtypes) {
                for (String superType : type.getSuperTypes()) {
                    if (className.matcher(superType).matches()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public String toString() {
            return "execution(" + source + ")";
        }
    }

    /** A name pattern in which '*' matches any characters. */
    static Pattern glob(String pattern) {
        StringBuilder regex = new StringBuilder();
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString());
    }
}
