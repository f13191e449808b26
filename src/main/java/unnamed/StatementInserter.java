/*
 * Runs one insert with a statement from StatementHolder: the subclass binds params, the insert
 * executes, and the statement is released in finally even when binding or executing throws.
 */
package unnamed;

public abstract class StatementInserter<T> extends StatementHolder {

   public final void insert(final T params) {
      final InsertStatement statement = this.getStatement();
      try {
         this.bind(statement, params);
         statement.sqlStatement.executeInsert();
      } finally {
         this.release(statement);
      }
   }

   public StatementInserter(final DatabaseHolder db) {
      super(db);
   }

   public abstract void bind(final InsertStatement statement, final T params);
}
