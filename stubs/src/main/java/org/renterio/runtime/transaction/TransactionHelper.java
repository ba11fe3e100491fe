/* Stand-in for the platform's transaction helper: the in-memory repository needs no transaction. */
package org.renterio.runtime.transaction;

public class TransactionHelper {

    public static boolean startTransaction() {
        return true;
    }

    public static void commitOrRollbackTransaction() {
    }

    public static boolean isTransactionMarkedRollback() {
        return false;
    }
}
