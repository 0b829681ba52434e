// Stand-in for the platform's AccountUtils: lists the accounts of this environment, read from the system
// property "dc.accounts" (comma list of tenantId:accountId) on each call.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    private static final String PROPERTY = "dc.accounts";

    private AccountUtils() {
    }

    /** All configured accounts in property order; an empty list when the property is unset. */
    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        String value = System.getProperty(PROPERTY);
        if (value == null) {
            return accounts;
        }
        for (String entry : value.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int colon = entry.indexOf(':');
            if (colon <= 0 || colon == entry.length() - 1) {
                throw new IllegalArgumentException(
                        "system property " + PROPERTY + " entry must be tenantId:accountId, got: " + entry);
            }
            accounts.add(new Account(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim()));
        }
        return accounts;
    }

    /** The configured account with this id, or null. */
    public static Account getAccountById(String accountId) {
        for (Account account : getAllAccountsOfCurrentEnv()) {
            if (account.getAccountId().equals(accountId)) {
                return account;
            }
        }
        return null;
    }
}
