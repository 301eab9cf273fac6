/*
 * Numbers every token kind the SQL lexer can produce and pairs each kind with a printable image in
 * tokenImage, so a kind number can be turned back into readable text. Each named int is an index
 * into that array: kind 49 (WILDCARD) maps to "?" and kind 111 (COMMA) to ",". Kinds 1 to 15 and
 * 112 to 124 have images but no named constant here.
 */
package hmi.network.sql_lite;

/**
 * Interface fields are implicitly public static final, so implementing this interface brings every
 * constant into scope unqualified.
 */
public interface SQLParserConstants {

  int EOF = 0;
  /**
   * Kinds 1 to 15, between EOF and here, have no names and are known only by the images at those
   * positions in tokenImage, such as "(" at 7 and "=" at 13.
   */
  int INTEGER_LITERAL = 16;
  int DECIMAL_LITERAL = 17;
  int HEX_LITERAL = 18;
  int OCTAL_LITERAL = 19;
  int CALL = 20;
  int AS = 21;
  int ORDER = 22;
  int BY = 23;
  int SELECT = 24;
  int SET = 25;
  int COUNT = 26;
  int STRING_AGG = 27;
  int DELETE = 28;
  int VALUES = 29;
  int INSERT = 30;
  int INTO = 31;
  int WHERE = 32;
  int UPDATE = 33;
  int UNION = 34;
  int FROM = 35;
  int JOIN = 36;
  int LEFT = 37;
  int INNER = 38;
  int NATURAL = 39;
  int FULL = 40;
  int OUTER = 41;
  int ASC = 42;
  int DESC = 43;
  int WRITE = 44;
  int ACTIVE = 45;
  int INACTIVE = 46;
  int ALL = 47;
  int TRUE = 48;
  /**
   * The image stored for this kind is the single character "?", not "*"; the star is kind 56.
   */
  int WILDCARD = 49;
  int FALSE = 50;
  int ON = 51;
  int AND = 52;
  int OR = 53;
  int NOT = 54;
  int IN = 55;
  /**
   * Lowercase unlike its neighbours, and Java names are case sensitive, so it must be written
   * exactly as asterisk.
   */
  int asterisk = 56;
  int MODULO_OPERATOR = 57;
  int DIVISION_SLASH = 58;
  int CREATE = 59;
  int VIEW = 60;
  int DOT = 61;
  int PIVOT = 62;
  int DOUBLE_QUOTE = 63;
  int IS_BIT_SET = 64;
  int BIT_SET_OR = 65;
  int BIT_SET_COUNT = 66;
  int IS_NULL = 67;
  int TO_GAUGE = 68;
  int TRUNC = 69;
  int TO_ASCII = 70;
  int COALESCE = 71;
  int TO_STRING = 72;
  int TO_LONG = 73;
  int CONTAINS = 74;
  int CROSS = 75;
  int LATERAL = 76;
  int JSON_OBJECT_KEYS = 77;
  int JSON_ARRAY_LENGTH = 78;
  int JSON_PRETTY = 79;
  int ARRAY_TO_STRING = 80;
  int ARRAY = 81;
  int POSITION = 82;
  int JSON_ARRAY_ELEMENTS = 83;
  int JSON_ARRAY_ELEMENTS_TEXT = 84;
  int JSON_TO_RECORD = 85;
  int JSON_TO_RECORDSET = 86;
  int TEXTAREA_TO_RECORDSET = 87;
  int NULL = 88;
  int XMLTABLE = 89;
  int COMMANDLINE = 90;
  int BACK = 91;
  int COLUMNS = 92;
  int PASSING = 93;
  int PATH = 94;
  int JSON_EACH = 95;
  int JSON_TYPEOF = 96;
  int HTTPGET = 97;
  int HTTPPOST = 98;
  int ADD_INTEGER = 99;
  int DOUBLE_QUOTED_STRING = 100;
  int SINGLE_QUOTED_STRING = 101;
  int CSTYLE_ESCAPED_CHARSTRING = 102;
  int SQUAREBRACKET_STRING = 103;
  int IDENTIFIER = 104;
  int BYTEA_LITERAL = 105;
  /**
   * Kinds 106 to 110 name character classes and string-content pieces, yet they still take a slot
   * in tokenImage like every other kind.
   */
  int LETTER = 106;
  int DIGIT = 107;
  int CHAR_STRING_CONTENT_WITHOUT_DOUBLE_APOSTROPHE = 108;
  int CHAR_STRING_CONTENT_WITHOUT_RIGHT_SQUARE_BRACKET = 109;
  int CHAR_STRING_CONTENT_WITHOUT_SINGLE_QUOTE = 110;
  int COMMA = 111;

  /**
   * Shares the value 0 with EOF, so a bare 0 does not show which of the two is meant.
   */
  int DEFAULT = 0;

  /**
   * Holds 125 entries indexed 0 to 124 by kind; quoted entries give the exact characters of a
   * fixed token, and angle-bracketed entries give the kind's name. A new kind must be inserted at
   * its matching index, or every later lookup is shifted by one.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<token of kind 5>",
    "\";\"",
    "\"(\"",
    "\")\"",
    "\"->\"",
    "\"->>\"",
    "\"#>\"",
    "\"#>>\"",
    "\"=\"",
    "\"{\"",
    "\"}\"",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<OCTAL_LITERAL>",
    "<CALL>",
    "<AS>",
    "<ORDER>",
    "<BY>",
    "<SELECT>",
    "<SET>",
    "<COUNT>",
    "<STRING_AGG>",
    "<DELETE>",
    "<VALUES>",
    "<INSERT>",
    "<INTO>",
    "<WHERE>",
    "<UPDATE>",
    "<UNION>",
    "<FROM>",
    "<JOIN>",
    "<LEFT>",
    "<INNER>",
    "<NATURAL>",
    "<FULL>",
    "<OUTER>",
    "<ASC>",
    "<DESC>",
    "<WRITE>",
    "<ACTIVE>",
    "<INACTIVE>",
    "<ALL>",
    "<TRUE>",
    "\"?\"",
    "<FALSE>",
    "<ON>",
    "<AND>",
    "<OR>",
    "<NOT>",
    "<IN>",
    "\"*\"",
    "\"%\"",
    "\"/\"",
    "<CREATE>",
    "<VIEW>",
    "\".\"",
    "<PIVOT>",
    "\"\\\"\"",
    "<IS_BIT_SET>",
    "<BIT_SET_OR>",
    "<BIT_SET_COUNT>",
    "<IS_NULL>",
    "<TO_GAUGE>",
    "<TRUNC>",
    "<TO_ASCII>",
    "<COALESCE>",
    "<TO_STRING>",
    "<TO_LONG>",
    "<CONTAINS>",
    "<CROSS>",
    "<LATERAL>",
    "<JSON_OBJECT_KEYS>",
    "<JSON_ARRAY_LENGTH>",
    "<JSON_PRETTY>",
    "<ARRAY_TO_STRING>",
    "<ARRAY>",
    "<POSITION>",
    "<JSON_ARRAY_ELEMENTS>",
    "<JSON_ARRAY_ELEMENTS_TEXT>",
    "<JSON_TO_RECORD>",
    "<JSON_TO_RECORDSET>",
    "<TEXTAREA_TO_RECORDSET>",
    "<NULL>",
    "<XMLTABLE>",
    "<COMMANDLINE>",
    "<BACK>",
    "<COLUMNS>",
    "<PASSING>",
    "<PATH>",
    "<JSON_EACH>",
    "<JSON_TYPEOF>",
    "<HTTPGET>",
    "<HTTPPOST>",
    "<ADD_INTEGER>",
    "<DOUBLE_QUOTED_STRING>",
    "<SINGLE_QUOTED_STRING>",
    "<CSTYLE_ESCAPED_CHARSTRING>",
    "<SQUAREBRACKET_STRING>",
    "<IDENTIFIER>",
    "<BYTEA_LITERAL>",
    "<LETTER>",
    "<DIGIT>",
    "<CHAR_STRING_CONTENT_WITHOUT_DOUBLE_APOSTROPHE>",
    "<CHAR_STRING_CONTENT_WITHOUT_RIGHT_SQUARE_BRACKET>",
    "<CHAR_STRING_CONTENT_WITHOUT_SINGLE_QUOTE>",
    "\",\"",
    "\"&\"",
    "\"|\"",
    "\"^\"",
    "\"<\"",
    "\">\"",
    "\"<=\"",
    "\">=\"",
    "\"<>\"",
    "\"@>\"",
    "\"<@\"",
    "\"+\"",
    "\"-\"",
    "\"::\"",
  };

}
