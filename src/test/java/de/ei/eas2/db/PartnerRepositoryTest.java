/*
 * Spring Boot test that seeds two partners sharing one customer number and checks each lookup on
 * the injected repository. Lookups cover the partner id, a certificate alias pattern and an
 * as2from/as2to pair, including the cases that throw.
 */
package de.ei.eas2.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.TestDb;
import de.ei.eas2.db.PartnerJDBCRepositoryImpl.PartnerDoesNotExistException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class PartnerRepositoryTest {

	@Autowired
	private PartnerRepository repository;

	private static List<String> pids(final List<Partner> partners) {
		return partners.stream().map(Partner::getPid).toList();
	}

	@Test
	void looksUpPartners() throws Exception {
		TestDb.sql("INSERT INTO partner (pid, customernumber, certalias, as2from, as2to) VALUES ('PA', 'C1', 'alias-a', 'A', 'B'), ('PB', 'C1', 'other', '*', 'B')");
		// containsAll rather than equality, because this check does not depend on which other
		// partner rows exist.
		assertTrue(pids(repository.getPartners()).containsAll(List.of("PA", "PB")));
		assertEquals(List.of("PA", "PB"), pids(repository.getPartnersByCustomerNumber("C1")));
		// The argument is a pattern: alias% matches alias-a but not other.
		assertEquals(List.of("PA"), pids(repository.listPartnersByCertAlias("alias%")));
		assertEquals("PA", repository.requiredPartner("PA").getPid());
		assertEquals("PA", repository.requiredPartner("A", "B").getPid());
		// No exact X/B pair exists, so PB, whose as2from is '*', is expected to match any sender
		// towards B.
		assertEquals("PB", repository.requiredPartner("X", "B").getPid());
		// With no exact or '*' match the exception message is the pair joined as from/to.
		assertEquals("X/Y", assertThrows(PartnerDoesNotExistException.class, () -> repository.requiredPartner("X", "Y")).getMessage());
		assertThrows(PartnerDoesNotExistException.class, () -> repository.requiredPartner("none"));
	}
}
