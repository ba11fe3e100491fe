/* Stand-in for the platform's transaction helper: the in-memory repository needs no transaction. */
package org.renterio.runtime.transaction;

public class TransactionHelper {

    protected static boolean active;

    public static boolean startTransaction() {
        active = true;
        return true;
    }

    public static void commitOrRollbackTransaction() {
        active = false;
    }

    public static boolean isTransactionMarkedRollback() {
        return false;
    }
}
