// Stand-in for the Backendless server's where-clause and sort handling, written for this app.
// Reads what the app sends: col = 'text' ('' escapes a quote), col = number, col after <ms>,
// col before <ms>, col is not null, col not in ('a', 2, ...), joined by and; keywords are
// case-insensitive. created/updated are the row's times in ms, objectId the row id. Unknown
// columns and unreadable text raise QueryException, which the caller answers as a fault.
package com.backendless;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

final class WhereClause {

    static final class QueryException extends Exception {
        QueryException(String message) {
            super(message);
        }
    }

    interface Condition {
        boolean test(BackendlessServer.Row row);
    }

    private static final int WORD = 0;
    private static final int STRING = 1;
    private static final int NUMBER = 2;
    private static final int SYMBOL = 3;

    private static final class Token {
        final int kind;
        final String text;

        Token(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private final String clause;
    private final BackendlessServer.ClassInfo info;
    private final List<Token> tokens = new ArrayList<Token>();
    private int pos;

    private WhereClause(String clause, BackendlessServer.ClassInfo info) {
        this.clause = clause;
        this.info = info;
    }

    /** Parses a where clause; null or blank means "every row" and gives null. */
    static Condition parse(String clause, BackendlessServer.ClassInfo info) throws QueryException {
        if (clause == null || clause.trim().isEmpty()) {
            return null;
        }
        WhereClause parser = new WhereClause(clause, info);
        parser.tokenize();
        Condition condition = parser.parseAnd();
        if (parser.pos < parser.tokens.size()) {
            throw parser.error("unexpected '" + parser.tokens.get(parser.pos).text + "'");
        }
        return condition;
    }

    /** Row order for sort keys ("name" or "name asc|desc"); nulls first when ascending. */
    static Comparator<BackendlessServer.Row> sortOrder(List<String> keys,
            BackendlessServer.ClassInfo info) throws QueryException {
        Comparator<BackendlessServer.Row> order = null;
        for (String key : keys) {
            String[] parts = key.trim().split("\\s+");
            String column = parts.length == 0 ? null : info.column(parts[0]);
            boolean desc = parts.length == 2 && parts[1].equalsIgnoreCase("desc");
            if (column == null || parts.length > 2
                    || (parts.length == 2 && !desc && !parts[1].equalsIgnoreCase("asc"))) {
                throw new QueryException("Invalid sortBy '" + key + "' for table "
                        + info.type.getSimpleName());
            }
            final String name = column;
            final int sign = desc ? -1 : 1;
            Comparator<BackendlessServer.Row> one = new Comparator<BackendlessServer.Row>() {
                @Override
                public int compare(BackendlessServer.Row a, BackendlessServer.Row b) {
                    return sign * compareForSort(a.column(name), b.column(name));
                }
            };
            order = order == null ? one : then(order, one);
        }
        return order;
    }

    private static Comparator<BackendlessServer.Row> then(final Comparator<BackendlessServer.Row> first,
            final Comparator<BackendlessServer.Row> second) {
        return new Comparator<BackendlessServer.Row>() {
            @Override
            public int compare(BackendlessServer.Row a, BackendlessServer.Row b) {
                int c = first.compare(a, b);
                return c != 0 ? c : second.compare(a, b);
            }
        };
    }

    // ---- tokens ----

    private void tokenize() throws QueryException {
        int i = 0;
        int n = clause.length();
        while (i < n) {
            char c = clause.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw error("unterminated string");
                    }
                    char d = clause.charAt(i++);
                    if (d == '\'') {
                        if (i < n && clause.charAt(i) == '\'') {
                            text.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        text.append(d);
                    }
                }
                tokens.add(new Token(STRING, text.toString()));
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n
                    && Character.isDigit(clause.charAt(i + 1)))) {
                int start = i++;
                while (i < n && (Character.isDigit(clause.charAt(i)) || clause.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(NUMBER, clause.substring(start, i)));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(clause.charAt(i))
                        || clause.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new Token(WORD, clause.substring(start, i)));
            } else if ("=(),".indexOf(c) >= 0) {
                tokens.add(new Token(SYMBOL, String.valueOf(c)));
                i++;
            } else {
                throw error("unexpected character '" + c + "'");
            }
        }
    }

    private QueryException error(String what) {
        return new QueryException("Unable to parse where clause \"" + clause + "\": " + what);
    }

    private Token peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean acceptWord(String word) {
        Token t = peek();
        if (t != null && t.kind == WORD && t.text.equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean acceptSymbol(String symbol) {
        Token t = peek();
        if (t != null && t.kind == SYMBOL && t.text.equals(symbol)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectWord(String word) throws QueryException {
        if (!acceptWord(word)) {
            throw error("expected '" + word + "'");
        }
    }

    private void expectSymbol(String symbol) throws QueryException {
        if (!acceptSymbol(symbol)) {
            throw error("expected '" + symbol + "'");
        }
    }

    // ---- grammar ----

    private Condition parseAnd() throws QueryException {
        Condition left = parsePrimary();
        // Only "and" joins conditions in this stub. A clause with "or" fails with "unexpected
        // 'or'" in parse, and a clause opening with '(' fails in parsePrimary, while Backendless
        // accepts "or" and parenthesised grouping.
        while (acceptWord("and")) {
            final Condition a = left;
            final Condition b = parsePrimary();
            left = new Condition() {
                @Override
                public boolean test(BackendlessServer.Row row) {
                    return a.test(row) && b.test(row);
                }
            };
        }
        return left;
    }

    private Condition parsePrimary() throws QueryException {
        Token t = peek();
        if (t == null || t.kind != WORD) {
            throw error(t == null ? "unexpected end" : "expected a column name at '" + t.text + "'");
        }
        pos++;
        final String column = info.column(t.text);
        if (column == null) {
            throw new QueryException("Column '" + t.text + "' does not exist in table "
                    + info.type.getSimpleName());
        }
        if (acceptWord("is")) {
            expectWord("not");
            expectWord("null");
            return new Condition() {
                @Override
                public boolean test(BackendlessServer.Row row) {
                    return row.column(column) != null;
                }
            };
        }
        if (acceptWord("not")) {
            expectWord("in");
            return notIn(column);
        }
        if (acceptWord("after") || acceptWord("before")) {
            final boolean after = tokens.get(pos - 1).text.equalsIgnoreCase("after");
            Token ms = peek();
            if (ms == null || ms.kind != NUMBER) {
                throw error("expected a time in ms after '" + tokens.get(pos - 1).text + "'");
            }
            pos++;
            final BigDecimal time = new BigDecimal(ms.text);
            return new Condition() {
                @Override
                public boolean test(BackendlessServer.Row row) {
                    BigDecimal value = number(row.column(column));
                    return value != null && (after ? value.compareTo(time) > 0
                            : value.compareTo(time) < 0);
                }
            };
        }
        // Apart from "is not null", "not in", "after" and "before", a column must be followed by
        // '=' here. Backendless also accepts operators such as like, in and is null, which this
        // stub rejects.
        expectSymbol("=");
        final Object literal = literal();
        return new Condition() {
            @Override
            public boolean test(BackendlessServer.Row row) {
                Object value = row.column(column);
                return value != null && compare(value, literal) == 0;
            }
        };
    }

    private Condition notIn(final String column) throws QueryException {
        expectSymbol("(");
        final List<Object> values = new ArrayList<Object>();
        do {
            values.add(literal());
        } while (acceptSymbol(","));
        expectSymbol(")");
        return new Condition() {
            @Override
            public boolean test(BackendlessServer.Row row) {
                Object value = row.column(column);
                if (value == null) {
                    return false;
                }
                for (Object v : values) {
                    if (compare(value, v) == 0) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private Object literal() throws QueryException {
        Token t = peek();
        if (t == null) {
            throw error("expected a value");
        }
        pos++;
        if (t.kind == STRING) {
            return t.text;
        }
        if (t.kind == NUMBER) {
            try {
                return new BigDecimal(t.text);
            } catch (NumberFormatException e) {
                throw error("bad number '" + t.text + "'");
            }
        }
        throw error("expected a value at '" + t.text + "'");
    }

    // ---- value comparison ----

    private static Object normalize(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        value = normalize(value);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String text(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
                : String.valueOf(value);
    }

    /** Numeric when either side is a number/boolean and both read as numbers, else as text. */
    static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        boolean numeric = a instanceof Number || a instanceof Boolean
                || b instanceof Number || b instanceof Boolean;
        if (numeric) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return text(a).compareTo(text(b));
    }

    private static int compareForSort(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }
}
