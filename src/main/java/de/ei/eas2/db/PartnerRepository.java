/*
 * Declares partner lookups: lists by customer number or certificate alias, or single partners by
 * id or AS2 pair.
 */
package de.ei.eas2.db;

import java.util.List;

public interface PartnerRepository {

	List<Partner> getPartners();

	List<Partner> getPartnersByCustomerNumber(String customerNumber);

	List<Partner> listPartnersByCertAlias(String alias);

	Partner requiredPartner(String pid);

	Partner requiredPartner(String as2From, String as2To);
}
