/*
 * Parses SQL with one shared SQLParser and compares the tree it builds, flattened to text by dump,
 * with the expected shapes. Helpers such as id, col, value, table and eq build the fixed node
 * paths that recur in those shapes, so each assertion states only what differs. find picks out a
 * subtree by node name, so a test can check one clause without the whole statement. The last test
 * checks address arithmetic on IPv4InterfaceAddress, not parsing.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import org.junit.jupiter.api.Test;

/**
 * Parse trees of the generated SQLParser in the shapes the walkers (SelectStmt, Expression, Column,
 * SQLUtils, SQLDataProviderAdapter, ...) read. A tree is written as name[=value], then "/child" for
 * one child or "(child child ...)" for more.
 */
class SQLParserTest {

    // the parser is shared and re-initialised, as SQLTransformer does
    private static final SQLParser PARSER = new SQLParser(new ByteArrayInputStream(new byte[0]), Charset.defaultCharset());

    /**
     * Node path under a derived column or comparison down to the value expression.
     */
    private static final String B = "boolean_primary/predicate/comparison_predicate/value_expression/";
    /**
     * Each operand of a comparison or select item sits below these two nodes, even when there is
     * no arithmetic.
     */
    private static final String AM = "AdditiveExpression/MultiplicativeExpression/";
    private static final String P = "numeric_primary/value_expression_primary/";
    private static final String FROM = "from_clause/table_reference_list/table_reference/table_primary_or_joined_table";
    /**
     * Prefix shared by every "select * from ..." tree, ending where the table node starts; its
     * opening parenthesis is left for the caller to close.
     */
    private static final String STAR_FROM = "Start/select/query_expression(select_list/asterisk table_expression/" + FROM;

    private static String id(String qualifier, String name) {
        // Identifier values print as {qualifier,name}, with null when unqualified, followed by an
        // empty jsonPath child.
        return "actual_identifier/regular_identifier={" + qualifier + "," + name + "}/jsonPath";
    }

    private static String col(String name) {
        // A bare column operand, for example col("a") for column a.
        return P + "column_reference/column_name/" + id(null, name);
    }

    private static String value(String v) {
        // A literal; v carries its kind and value, such as "integer=1" or "nullValue".
        return P + "asn1Value/" + v;
    }

    private static String table(String name) {
        return "table_primary/table_or_query_name/table_name/" + id(null, name);
    }

    /** a = v as search condition child */
    private static String eq(String name, String v) {
        return B + "Relational==(" + AM + col(name) + " " + AM + value(v) + ")";
    }

    private static SQLStart parse(String sql) throws ParseException {
        // The instance is shared, so ReInit must point it at the new input before each Start.
        PARSER.ReInit(new StringReader(sql));
        return PARSER.Start();
    }

    private static String tree(String sql) throws ParseException {
        return dump(parse(sql));
    }

    /** The first node named name, depth first. */
    private static Node find(Node n, String name) {
        // A node's toString is its name, so this matches on node name only, and the first match in
        // depth-first order wins.
        if (n.toString().equals(name)) {
            return n;
        }
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            Node f = find(n.jjtGetChild(i), name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static String dump(Node n) {
        // A String[] value prints as {first,second}; any other value prints after "="; a node
        // without a value prints only its name.
        Object v = ((SimpleNode) n).jjtGetValue();
        StringBuilder sb = new StringBuilder(n.toString());
        if (v instanceof String[]) {
            sb.append("={").append(((String[]) v)[0]).append(',').append(((String[]) v)[1]).append('}');
        } else if (v != null) {
            sb.append('=').append(v);
        }
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            // One child follows a "/". Several children are wrapped in parentheses and separated
            // by spaces, so a node X with children A and B prints as X(A B).
            sb.append(n.jjtGetNumChildren() == 1 ? "/" : i == 0 ? "(" : " ").append(dump(n.jjtGetChild(i)));
        }
        return sb.append(n.jjtGetNumChildren() > 1 ? ")" : "").toString();
    }

    private static String sub(String sql, String name) throws ParseException {
        return dump(find(parse(sql), name));
    }

    @Test
    void tokenKindsMatchCommittedConstants() throws ParseException {
        // Sample input for each token kind, indexed by kind. Kinds left null are not checked.
        String[] samples = new String[SQLParserConstants.tokenImage.length];
        samples[SQLParserConstants.INTEGER_LITERAL] = "12";
        samples[SQLParserConstants.DOUBLE_QUOTED_STRING] = "\"s\"";
        samples[SQLParserConstants.SINGLE_QUOTED_STRING] = "'s'";
        samples[SQLParserConstants.CSTYLE_ESCAPED_CHARSTRING] = "E\"s\"";
        samples[SQLParserConstants.SQUAREBRACKET_STRING] = "[s]";
        samples[SQLParserConstants.IDENTIFIER] = "abc";
        samples[SQLParserConstants.BYTEA_LITERAL] = "E\\x0a";
        // Kinds below 6 are not checked.
        for (int k = 6; k < samples.length; k++) {
            String image = SQLParserConstants.tokenImage[k];
            // Kinds from CALL to ADD_INTEGER are keywords.
            boolean keyword = k >= SQLParserConstants.CALL && k <= SQLParserConstants.ADD_INTEGER;
            // A quoted image is a literal token: the quotes are removed and escaped quotes
            // unescaped, giving the exact text to lex.
            if (image.startsWith("\"")) {
                samples[k] = image.substring(1, image.length() - 1).replace("\\\"", "\"");
            } else if (keyword) {
                // Keyword images are tried in lower case here and in upper case below, so both
                // cases must lex to the same kind.
                samples[k] = image.substring(1, image.length() - 1).toLowerCase();
            }
            String[] variants = samples[k] == null ? new String[0] : new String[] {samples[k], keyword ? samples[k].toUpperCase() : samples[k]};
            for (String sample : variants) {
                PARSER.ReInit(new StringReader(sample));
                // The kind of the first token lexed must equal the constant for that sample.
                assertEquals(k, PARSER.getNextToken().kind, sample);
            }
        }
    }

    @Test
    void selectWhereValuesAndErrors() throws Exception {
        // Keywords match in any case, and a trailing -- comment is ignored.
        assertEquals("Start/select/query_expression(select_list/select_sublist/derived_column/" + B + AM + col("a")
                + " table_expression(" + FROM + "/" + table("t") + " where_clause/search_condition/" + eq("a", "integer=1") + "))",
                tree("SeLeCt a FROM t where a = 1 -- comment"));
        // flat AND/OR list, qualified names, values
        assertEquals("search_condition/Logical(" + B + "Relational=<>(" + AM + P + "column_reference/column_name/" + id("x", "y")
                + " " + AM + value("integer=-5") + ") and " + eq("b", "CharString=q") + " or " + eq("c", "CharString=a\"b")
                + " and " + eq("d", "integer=x0aff") + " and " + eq("e", "bytea=E\\x0aff") + " and " + eq("f", "true_para")
                + " or " + eq("g", "nullValue") + ")",
                sub("select * from t where x.y <> -5 and b = 'q' or c = E\"a\\x22b\" and d = 0x0aff and e = E\\x0aff and f = true"
                        + " or g = null", "search_condition"));
        // every ? alone under its asn1Value; a search condition needs no end of input
        PARSER.ReInit(new StringReader("a = ? and b = ? )"));
        // search_condition stops before the unmatched ")", since it does not need end of input.
        assertEquals("search_condition/Logical(" + eq("a", "wildcard") + " and " + eq("b", "wildcard") + ")",
                dump(PARSER.search_condition()));
        // Braces build an arrayValue of asn1Values; the empty {} gives an arrayValue with no
        // children.
        PARSER.ReInit(new StringReader("{1, \"x\", {}}"));
        assertEquals("asn1Value/arrayValue(asn1Value/integer=1 asn1Value/CharString=x asn1Value/arrayValue)",
                dump(PARSER.asn1Value()));
        // Statements separated by ";" become sibling children of Start.
        assertEquals("Start(select/query_expression(select_list/asterisk table_expression/" + FROM + "/" + table("t")
                + ") delete/table_name/" + id(null, "u") + ")", tree("select * from t; delete from u;"));
        // Each string is grammatically incomplete or disallowed, such as a column name on the
        // right of set, an insert with no column list, or delete without from.
        for (String bad : new String[] {"select from t", "select a from t where", "select a from t)",
            "update t set a = b", "insert into t values (1)", "delete t"}) {
            assertThrows(ParseException.class, () -> parse(bad), bad);
        }
        // $ is not any token, so the lexer throws TokenMgrException before the parser can throw
        // ParseException.
        assertThrows(TokenMgrException.class, () -> parse("select $ from t"));
    }

    @Test
    void joins() throws ParseException {
        // The same join condition, a = 1, is reused for every join that takes one.
        String on = "join_specification/join_condition/search_condition/" + eq("a", "integer=1");
        // Each join becomes a sibling joined_table after the first table, not a nested pair. "left
        // outer" gives join_type=left, and both "inner join" and a bare join give join_type=inner.
        // "natural join" gives unqualified_join, and "as x" gives correlation_name=x.
        assertEquals("table_primary_or_joined_table(" + table("t")
                + " joined_table/qualified_join(table_primary(table_or_query_name/table_name/" + id(null, "u")
                + " correlation_name=x) join_type=left " + on + ")"
                + " joined_table/qualified_join(" + table("v") + " join_type=inner " + on + ")"
                + " joined_table/qualified_join(" + table("w") + " join_type=inner " + on + ")"
                + " joined_table/unqualified_join/" + table("n")
                + " joined_table/fullOuterJoin/" + table("f")
                + " joined_table/cross_join_lateral(json_to_recordset_function/value_expression/" + AM + col("d")
                + " record_structure=r(column={a,int} column={b,text})))",
                sub("select * from t left outer join u as x on a = 1 inner join v on a = 1 join w on a = 1 natural join n"
                        + " full outer join f cross join lateral json_to_recordset(d) as r(a int, b text)",
                        "table_primary_or_joined_table"));
        // The as before the record structure is optional, and the structure keeps its name r with
        // one column.
        assertEquals("cross_join_lateral(textarea_to_recordset_function/value_expression/" + AM + col("d")
                + " record_structure=r/column={l,text})",
                sub("select * from t cross join lateral textarea_to_recordset(d) r(l text)", "cross_join_lateral"));
    }

    @Test
    void unionOrderPivotAndDerivedTables() throws ParseException {
        // Unions chain as siblings under select: "union all" gives unionTable=all and a plain
        // union a bare unionTable. order by belongs to the whole select, and c, with no direction,
        // has no ordering_specification.
        assertEquals("Start/select(query_expression(select_list/asterisk table_expression/" + FROM + "/" + table("t")
                + ") unionTable=all/select/query_expression(select_list/asterisk table_expression/" + FROM + "/" + table("u")
                + ") unionTable/select/query_expression(select_list/asterisk table_expression/" + FROM + "/" + table("v")
                + ") order_by_clause/sort_specification_list(sort_specification(sort_key/column_name/" + id(null, "a")
                + " ordering_specification=desc) sort_specification(sort_key/column_name/" + id(null, "b")
                + " ordering_specification=asc) sort_specification/sort_key/column_name/" + id(null, "c") + "))",
                tree("select * from t union all select * from u union select * from v order by a desc, b asc, c"));
        // With pivot, from_clause holds pivot directly, without the usual table path. Each
        // argument, single- or double-quoted, is kept as SQL text in a pivotTable value.
        assertEquals(STAR_FROM.replace("/" + FROM, "") + "/from_clause/pivot(pivotTable=select a from t pivotTable=select b from u))",
                tree("select * from pivot('select a from t', \"select b from u\")"));
        // A parenthesised select in from becomes derived_table, and "as x" becomes its
        // correlation_name.
        assertEquals("table_primary_or_joined_table/derived_table(select/query_expression(select_list/asterisk table_expression/"
                + FROM + "/" + table("t") + ") correlation_name=x)", sub("select x.a from (select * from t) as x",
                        "table_primary_or_joined_table"));
        // a sub-select is a direct child of MultiplicativeExpression
        assertEquals("derived_column/" + B + AM + "select/query_expression(select_list/asterisk table_expression/" + FROM + "/"
                + table("t") + ")", sub("select (select * from t) from u", "derived_column"));
    }

    @Test
    void jsonOperatorsAndCasts() throws ParseException {
        // The operators become jsonPath children in order: -> gives asJsonObject and ->> gives
        // asText. A numeric index gives arrayIndex, #> gives asJsonObjectByPath and #>> gives
        // asTextByPath, each with its path split into textArray. Cast type names come out as
        // newTypeVar=json, macAddr and inet whatever their case in the SQL, and & becomes
        // LogicalExpression=&.
        assertEquals("select_list(select_sublist/derived_column/" + B + AM + P
                + "column_reference/column_name/actual_identifier/regular_identifier={null,d}/jsonPath(asJsonObject jsonNode=a"
                + " asText arrayIndex=0 asJsonObjectByPath textArray={a,b} asTextByPath textArray={c})"
                + " select_sublist/derived_column/" + B + AM + "numeric_primary(value_expression_primary/column_reference/column_name/"
                + id(null, "f") + " cast(newTypeVar=json jsonPath(asJsonObject jsonNode=k)))"
                + " select_sublist/derived_column(" + B + AM + "numeric_primary(value_expression_primary/column_reference/column_name/"
                + id(null, "g") + " cast(newTypeVar=macAddr jsonPath)) as_clause/column_name/" + id(null, "m") + ")"
                + " select_sublist/derived_column/" + B + AM + "numeric_primary(" + value("CharString=1.2.3.4")
                .replace(P, "value_expression_primary/") + " cast(newTypeVar=inet jsonPath))"
                + " select_sublist/derived_column/" + B + AM + "json_array_elements_function(value_expression/" + AM + col("e")
                + " jsonPath(asText jsonNode=n))"
                + " select_sublist/derived_column/" + B + "LogicalExpression=&(" + AM + col("a") + " " + AM + col("b") + "))",
                sub("select d->'a'->>0#>'{a,b}'#>>'{c}', f::JSON->k, g::macaddr as m, '1.2.3.4'::inet,"
                        + " json_array_elements(e)->>'n', a & b from t", "select_list"));
    }

    @Test
    void functionsAndAggregates() throws ParseException {
        // Prefix of every select item after the first; substring(1) drops its leading space for
        // the first one.
        String item = " select_sublist/derived_column/" + B + AM;
        // Function arguments are not all wrapped alike: is_bit_set takes 0x01 as a bare
        // integer=x01 while in takes a value_expression. In the arithmetic, + and - separate
        // MultiplicativeExpressions, while *, / and % stay inside one. count(*) gives
        // aggregatorCount/asterisk, and string_agg keeps its separator in sep.
        assertEquals("select_list(" + item.substring(1) + "in_function(value_expression/" + AM + col("a") + " integer=1 integer=-2)"
                + item + "bit_set_or_function(value_expression/" + AM + col("a") + " integer=3)"
                + item + "is_bit_set_function(integer=x01 value_expression/" + AM + value("integer=0") + ")"
                + item + "position_function(value_expression/" + AM + value("CharString=x") + " value_expression/" + AM + col("s") + ")"
                + item + "array_to_string_function(value_expression/" + AM + col("l") + " sep=;)"
                + item + "add_function(CharString=ip column_name/" + id(null, "i") + ")"
                + item + "coalesce_function(" + B + AM + col("a") + " " + B + AM + value("nullValue") + ")"
                + item + "is_not_function/value_expression/" + AM + col("f")
                + item + "toString_function/column_name/" + id(null, "o")
                + item + "json_array_length_function/value_expression/" + AM + "http/url=u"
                + item + "array_function=a,b"
                + item.replace("/MultiplicativeExpression/", "(MultiplicativeExpression/") + value("integer=1")
                + " plus MultiplicativeExpression(" + value("integer=2") + " asterisk " + value("integer=3")
                + ") minus MultiplicativeExpression(" + value("integer=4") + " divide " + value("integer=2") + " modulo "
                + value("integer=1") + "))"
                + item + P + "set_function_specification/aggregatorCount/asterisk"
                + item + P + "set_function_specification/stringAggregator(regular_identifier={null,n}/jsonPath sep=,))",
                sub("select in(a, 1, -2), bit_set_or(a, 3), is_bit_set(0x01, 0), position('x' in s), array_to_string(l, ';'),"
                        + " add_integer('ip', i), coalesce(a, null), not(f), to_string(o), json_array_length(httpget('u')),"
                        + " array('a,b'), 1 + 2 * 3 - 4 / 2 % 1, count(*), string_agg(n, ',') from t", "select_list"));
    }

    @Test
    void tableFunctions() throws ParseException {
        String tq = "table_primary/table_or_query_name/";
        for (String f : new String[] {"json_each", "json_typeof", "json_object_keys", "json_to_record", "json_to_recordset",
            "textarea_to_recordset"}) {
            // Record-producing functions get a "_function" suffix on their node; the others are
            // named as called.
            String node = f.endsWith("record") || f.endsWith("recordset") ? f + "_function" : f;
            assertEquals(STAR_FROM + "/" + tq + node + "/value_expression/" + AM + col("d") + ")",
                    tree("select * from " + f + "(d)"));
        }
        // The column type keeps the case written in the SQL, here INT.
        assertEquals(STAR_FROM + "/table_primary/table_or_query_name(json_to_recordset_function/value_expression/" + AM + "http/url=http://h/a"
                + " record_structure=r/column={a,INT}))", tree("select * from json_to_recordset(httpget('http://h/a')) as r(a INT)"));
        // httppost keeps its URL as a value and its body as a CharString child; the bare h becomes
        // the correlation name.
        assertEquals(STAR_FROM + "/table_primary(table_or_query_name/httppost(url=u CharString=b) correlation_name=h))",
                tree("select * from httppost('u', 'b') h"));
        // The back(...) clause after the command arguments becomes a backList of its strings.
        assertEquals(STAR_FROM + "/" + tq + "commandline(CharString=ls CharString=-l backList(CharString=q CharString=y)))",
                tree("select * from commandline('ls', '-l') back('q', 'y')"));
        // xmltable becomes xmldata, with the root XPath under xpathRoot. A column given a path
        // gets xml_column_path. The quoted column "n" has no path, so its name stays a CharString
        // under xml_column_name.
        assertEquals(STAR_FROM + "/" + tq + "xmldata(xpathRoot/CharString=/r value_expression/" + AM + "numeric_primary("
                + "value_expression_primary/column_reference/column_name/" + id(null, "d") + " cast(newTypeVar=xml jsonPath))"
                + " xml_columns(xml_column=int(xml_column_name=id xml_column_path/CharString=@id) xml_column=text/xml_column_name/"
                + "CharString=n)))", tree("select * from xmltable('/r' passing d::xml columns id int path '@id', \"n\" text)"));
        // Square brackets give a delimited_identifier whose name keeps the backslash as written.
        assertEquals(STAR_FROM + "/" + tq + "table_name/actual_identifier/delimited_identifier={null,a\\_get}/jsonPath)",
                tree("select * from [a\\_get]"));
    }

    @Test
    void insertUpdateDeleteViewCall() throws ParseException {
        // Each parenthesised row becomes its own valueList; ? gives wildcard and {1,2} an
        // arrayValue.
        assertEquals("Start/insert(table_name/" + id(null, "t") + " insert_column_list/column_name_list(column_name/"
                + id(null, "a") + " column_name/" + id(null, "b") + ") valueList(asn1Value/integer=1 asn1Value/CharString=x)"
                + " valueList(asn1Value/wildcard asn1Value/arrayValue(asn1Value/integer=1 asn1Value/integer=2)))",
                tree("insert into t (a, b) values (1, 'x'), (?, {1,2})"));
        // INACTIVE becomes a leading inactive node. The qualified ns.t gives {ns,t}, and false
        // gives false_para.
        assertEquals("Start/insert(inactive table_name/" + id("ns", "t") + " insert_column_list/column_name_list/column_name/"
                + id(null, "a") + " valueList/asn1Value/false_para)", tree("INSERT INACTIVE INTO ns.t (a) VALUES (false)"));
        // write active takes an optional column list; the where condition follows it as a sibling.
        assertEquals("Start/update(table_name/" + id(null, "t") + " setValue(column_name/" + id(null, "a")
                + " asn1Value/wildcard) setValue(column_name/" + id(null, "b") + " asn1Value/integer=2)"
                + " write_active/column_name_list/column_name/" + id(null, "a") + " search_condition/" + eq("c", "integer=1") + ")",
                tree("update t set a = ?, b = 2 write active (a) where c = 1"));
        // Without a column list, write_active has no children.
        assertEquals("Start/update(table_name/" + id(null, "t") + " setValue(column_name/" + id(null, "a")
                + " asn1Value/integer=1) write_active)", tree("update t set a = 1 write active"));
        assertEquals("Start/delete(table_name/" + id(null, "t") + " search_condition/" + eq("a", "integer=1") + ")",
                tree("delete from t where a = 1"));
        // The view name, even when qualified, is kept as text in the createView value.
        assertEquals("Start/createView=ns.v/select/query_expression(select_list/asterisk table_expression/" + FROM + "/"
                + table("t") + ")", tree("create view ns.v as select * from t"));
        // Call arguments are plain asn1Values after the table name.
        assertEquals("Start/call(table_name/" + id("ns", "m") + " asn1Value/integer=1 asn1Value/CharString=a)",
                tree("call ns.m(1, 'a')"));
    }

    @Test
    void inetArithmeticAndOrder() {
        IPv4InterfaceAddress a = new IPv4InterfaceAddress("10.0.0.255/24");
        assertEquals(new IPv4InterfaceAddress("10.0.1.4/24"), a.plus(5));
        assertEquals("10.0.0.250/24", a.minus(5).toString());
        assertEquals(Long.valueOf(256), new IPv4InterfaceAddress("10.0.1.255/24").minus(a));
        assertEquals(true, a.lessThen(a.plus(1)) && a.lessOrEqual(a) && a.greatorOrEqual(a) && a.plus(1).greatorThen(a));
        // The prefix counts toward equality, so the same address without /24 is not equal.
        assertEquals(false, a.equals(new IPv4InterfaceAddress("10.0.0.255")));
        assertThrows(IllegalArgumentException.class, () -> new IPv4InterfaceAddress("10.0.0.256"));
        assertThrows(IllegalArgumentException.class, () -> new IPv4InterfaceAddress("255.255.255.255").plus(1));
    }
}
