/*
 * Spring repository that answers partner lookups through a Database it creates itself. The list
 * methods take the entries returned by a listing query and load each one as a Partner with a
 * separate getPartner call. The two requiredPartner methods turn a null lookup result into
 * PartnerDoesNotExistException. The AS2 from/to lookup also passes the world-wildcard flag read
 * from the properties.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.PropertyReader;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PartnerJDBCRepositoryImpl implements PartnerRepository {

	private final Database db = new Database();
	/**
	 * Read once per instance, so a property change after construction is not seen by this
	 * repository.
	 */
	private final boolean allowWorldWildcard = PropertyReader.isSmtpRecvEnableWorldWildcard();

	@Autowired
	PartnerJDBCRepositoryImpl() {
		// Used by Spring.
	}

	@Override
	@Nonnull
	public List<Partner> getPartners() {
		// Issues one getPartner call per listed entry, so the cost grows with the number of
		// partners.
		return Arrays.stream(db.listPartners())
				.map(db::getPartner)
				.collect(Collectors.toList());
	}

	@Override
	@Nonnull
	public List<Partner> getPartnersByCustomerNumber(final String customerNumber){
		return db.listPartners(customerNumber)
				.stream()
				.map(db::getPartner)
				.collect(Collectors.toList());
	}

	@Override
	@Nonnull
	public List<Partner> listPartnersByCertAlias(final String alias){
		return db.listPartnersByCertAliasLike(alias)
				.stream()
				.map(db::getPartner)
				.collect(Collectors.toList());
	}

	@Override
	public Partner requiredPartner(final String pid) {
		Partner p = db.getPartner(pid);
		// Callers can rely on a non-null result, because a missing partner throws instead.
		if (p == null) {
			throw new PartnerDoesNotExistException(pid);
		}
		return p;
	}

	@Override
	public Partner requiredPartner(final String as2From, final String as2To) {
		Partner p = db.getPartner(as2From, as2To, allowWorldWildcard);
		if (p == null) {
			throw new PartnerDoesNotExistException(as2From, as2To);
		}
		return p;
	}

	public static class PartnerDoesNotExistException extends RuntimeException {
		public PartnerDoesNotExistException(final String pid) {
			super(pid);
		}
		public PartnerDoesNotExistException(final String as2From, final String as2To) {
			// The message joins both identifiers with a slash, e.g. "A" and "B" give "A/B".
			super(as2From + "/" + as2To);
		}
	}
}
