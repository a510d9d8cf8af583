/*
 * Contract for column enums: table name, column name, SQL type and table constraint.
 */
package br.com.draroren.oibookstore.providers.table;

public interface TableInfo
{
   public String getTableName ();
   public String getColumnName ();
   public String getColumnType ();
   public String getTableConstraint ();
}
