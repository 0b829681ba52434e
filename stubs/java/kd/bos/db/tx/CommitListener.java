// Stand-in for the platform's CommitListener: told when the transaction it was added to commits or rolls back.
package kd.bos.db.tx;

public interface CommitListener {

    void onCommitted();

    void onRollbacked();
}
