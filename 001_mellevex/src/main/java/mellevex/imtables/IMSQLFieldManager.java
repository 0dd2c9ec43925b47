package mellevex.imtables;

/**
 * The fields of the given tables, for the results read with SQL.
 */
public class IMSQLFieldManager extends IMFieldManager
{
	public IMSQLFieldManager(String fieldsTable, String typesTable, String[] tables)
	{
		super(fieldsTable, typesTable, tables);
	}
}
