/*
 * Thin service layer over AppSettingsRepository: it passes app-key listing, app-detail lookup and
 * app-key creation straight through, with no checks or state of its own.
 */
package de.telderel.georepo.server.api;

import de.telderel.commons.dto.User;
import de.telderel.georepo.server.repository.AppDetails;
import de.telderel.georepo.server.repository.AppKey;
import de.telderel.georepo.server.repository.AppSettingsRepository;

import java.util.List;

public class AppSettingsService
{
	public List<AppKey> getAppKeys(User user){
		return AppSettingsRepository.getAppKeys(user);
	}
	
	public List<AppDetails> getAppDetails(String appkey){
		return AppSettingsRepository.getAppDetails(appkey);
	}
	
	public String createAppKey(User user, AppKey key) {
		return AppSettingsRepository.createAppKey(user, key);
	}
}
