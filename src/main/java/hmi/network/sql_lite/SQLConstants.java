/*
 * Defines logger names that sit under one SQL root logger, and the names of the Postgres JSON
 * functions used by the SQL layer.
 */
package hmi.network.sql_lite;

/**
 * Constants of the SQL layer.
 *
 */
public class SQLConstants {
	public static final String SQL_LOGGER_NAME = "SQL";

	/**
	 * Each name is the root name plus a dot and a suffix, such as "SQL.MOPS", which places it
	 * under the "SQL" logger.
	 */
	public static final String MOPS_LOGGER_NAME = SQL_LOGGER_NAME + ".MOPS";
	public static final String TABLE_LOGGER_NAME = SQL_LOGGER_NAME + ".Table";
	public static final String BASE_LOGGER_NAME = SQL_LOGGER_NAME + ".base";
	public static final String PARSER_LOGGER_NAME = SQL_LOGGER_NAME + ".parser";
	public static final String SNMP_LOGGER_NAME = SQL_LOGGER_NAME + ".SNMP";
	public static final String HTTP_LOGGER_NAME = SQL_LOGGER_NAME + ".HTTP";
	public static final String CLI_LOGGER_NAME = SQL_LOGGER_NAME + ".cli";
	public static final String JSON_RPC_LOGGER_NAME = SQL_LOGGER_NAME + ".JSON_RPC";

	// Postgres functions
	static final String JSON_OBJECT_KEYS = "json_object_keys";
	static final String JSON_ARRAY_ELEMENTS = "json_array_elements";
	static final String JSON_ARRAY_LENGTH = "json_array_length";
}
