package syrazo.worktime.models;

/**
 * Statistics of one shift, stored as Gson JSON (the running shift's under the "shiftstatic"
 * setting, a finished one in the staticjson column of workdata). Amounts are in the fare currency;
 * breksec is the shift's break time in seconds.
 */
public class Statics {

    private float incash;
    private float withcards;
    private float payments;
    private int customers;
    private int transactions;
    private int cashcount;
    private int cardcount;
    private long breksec;

    public Statics(float incash, float withcards, float payments, int customers, int transactions,
                   int cashcount, int cardcount, long breksec) {
        this.incash = incash;
        this.withcards = withcards;
        this.payments = payments;
        this.customers = customers;
        this.transactions = transactions;
        this.cashcount = cashcount;
        this.cardcount = cardcount;
        this.breksec = breksec;
    }

    /**
     * A paid ride: the amount goes to the card or cash total and to the payments total, and the
     * ride counts as one customer and one transaction.
     */
    public void add(float amount, boolean card) {
        if (card) {
            withcards += amount;
            cardcount++;
        } else {
            incash += amount;
            cashcount++;
        }
        payments += amount;
        customers++;
        transactions++;
    }

    /**
     * Takes a deleted payment back off the totals and its customer off the count. The deletion is
     * itself counted as a transaction.
     */
    public void remove(float amount, boolean card) {
        if (card) {
            withcards -= amount;
            cardcount--;
        } else {
            incash -= amount;
            cashcount--;
        }
        payments -= amount;
        customers--;
        transactions++;
    }

    public float getIncash() {
        return incash;
    }

    public float getWithcards() {
        return withcards;
    }

    public float getPayments() {
        return payments;
    }

    public int getCustomers() {
        return customers;
    }

    public int getTransactions() {
        return transactions;
    }

    public long getBreksec() {
        return breksec;
    }

    public void setBreksec(long breksec) {
        this.breksec = breksec;
    }
}
