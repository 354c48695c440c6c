/*
 * Stores and disables user accounts through the static UserRepository. Before saving, the language
 * in the registration details is turned into a RegistrationLanguage.
 */
package de.telderel.georepo.server.api;

import de.telderel.commons.dto.RegistrationLanguage;
import de.telderel.geocore.ws.registration.UserRegistrationDetails;
import de.telderel.geocore.ws.repository.UserRepository;

public class AccountService {

	public void saveUser(int userId, UserRegistrationDetails userDetails) {
		
		RegistrationLanguage lang = RegistrationLanguage.getRegistrationLanguage(userDetails.getLanguage());
		UserRepository.saveUser(userId, lang);
		
	}
	
	public void disableUser(int userId) {
		UserRepository.disableUser(userId);
	}

}
