/*
 * Stores and reads app keys and the per-app settings of the georepo server in the auth datasource.
 * Keys live in public.appkeys: createAppKey inserts one for a user, optionally derived from a
 * template key, activateAppkey and deactivateAppkey set or clear activatedat, and several lookups
 * follow templatekey from a derived app to the provider row it came from. App configuration,
 * layers, base layers, details, manifest and feature model each sit in a table whose name comes
 * from TableTools; the create methods build these tables, and the save methods upsert into them by
 * appkey, which relies on the unique appkey constraints those tables define. Nested settings are
 * written as JSON text through JsonConverter and parsed back by the matching get method. The class
 * keeps no state, and every method that touches the database opens its own JDBCConnectionJNDI and
 * closes it in finally.
 */
package de.telderel.georepo.server.repository;

import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.commons.json.JsonConverter;
import de.telderel.geocore.ws.repository.UserRepository;
import de.telderel.georepo.server.api.AppBaseLayersConfiguration;
import de.telderel.georepo.server.api.AppDetailsConfiguration;
import de.telderel.georepo.server.api.app.AppManifestConfiguration;
import de.telderel.georepo.server.appconfig.AppConfiguration;
import de.telderel.georepo.server.appconfig.AppFeatureModelConfiguration;
import de.telderel.georepo.server.appconfig.AppFeatureProperty;
import de.telderel.georepo.server.appconfig.AppKey;
import de.telderel.georepo.server.appconfig.AppLayerConfiguration;
import de.telderel.georepo.server.appconfig.AppLayersConfiguration;
import de.telderel.georepo.server.appconfig.ExtendedAppKey;
import de.telderel.georepo.server.appconfig.GeorepoConfigAuth;
import de.telderel.georepo.server.appconfig.GeorepoConfigImageSize;
import de.telderel.georepo.server.appconfig.GeorepoConfigLayerProperties;
import de.telderel.georepo.server.appconfig.GeorepoConfigSearch;
import de.telderel.georepo.server.appconfig.GeorepoConfigTag;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.RandomStringUtils;

public class AppSettingsRepository {
	
	
	/**
	 * Lists the app key rows created by the given user, in whatever order the database returns
	 * them, since the query has no ORDER BY. Only key, creation time and activation time are
	 * filled; alias, template and address fields stay unset. A user with no keys gets an empty
	 * list, not null. Any failure, including a null user, is rethrown as RuntimeException with the
	 * cause attached.
	 */
	public static List<AppKey> getMyAppKeys(User user) {
		
    	JDBCConnectionJNDI jdbcAuth = null;
		try {
			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		
			StringBuilder s = new StringBuilder();
			s.append("SELECT appkey, createdat, activatedat FROM public.appkeys WHERE createdby = " + user.getId() + ";");
			PreparedStatement p = jdbcAuth.prepareStatement(s.toString());
			ResultSet rs = p.executeQuery();
			
			List<AppKey> appkeys = new ArrayList<AppKey>();
			while (rs.next()) {
				AppKey dbappkey = new AppKey();
				dbappkey.setAppKey(rs.getString("appkey"));
				// Timestamps are read as text, so the AppKey carries the string form the driver
				// renders; activatedat comes back null for a key that has not been activated.
				dbappkey.setCreatedAt(rs.getString("createdat"));
				dbappkey.setActivatedAt(rs.getString("activatedat"));
				appkeys.add(dbappkey);
			}
			
			return appkeys;
			
		} catch (Exception e) {
			
			// The stack trace is printed before wrapping, and the wrapper keeps the original as
			// its cause.
			e.printStackTrace();
			throw new RuntimeException("Error reading appkeys.", e);	
			
		} finally {
			
			// The finally block runs on success and on failure alike, so the connection is
			// released even when the result is returned from inside try; the same cleanup closes
			// every method below.
			if(jdbcAuth!= null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
			
		}
	}
	
	
	/**
	 * Loads one key with alias, creator id and mailing settings, returning null rather than
	 * throwing when no row matches. No ownership or activation check is made here; every selected
	 * column, including the mailing credentials, is handed to the caller.
	 */
	public static AppKey getAppKey(String appkey) {
		
    	JDBCConnectionJNDI jdbcAuth = null;
		
    	try {
			
    		jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		
			StringBuilder s = new StringBuilder();
			s.append("SELECT appkey, alias, createdby, createdat, activatedat, mailinghost, mailinguser, mailingpw FROM public.appkeys WHERE appkey = ?;");
			
			PreparedStatement p = jdbcAuth.prepareStatement(s.toString());
			// The key is bound as a parameter, so it is matched literally; a null key becomes SQL
			// NULL, which equals no row, and the method returns null.
			p.setString(1, appkey);
			ResultSet rs = p.executeQuery();
				
			if (rs.next()) {
			
				AppKey dbappkey = new AppKey();
				dbappkey.setAppKey(rs.getString("appkey"));
				dbappkey.setAlias(rs.getString("alias"));
				// getInt yields 0 if createdby is SQL NULL.
				dbappkey.setCreatedBy(rs.getInt("createdby"));
				dbappkey.setCreatedAt(rs.getString("createdat"));
				dbappkey.setActivatedAt(rs.getString("activatedat"));
				
				dbappkey.setMailingHost(rs.getString("mailinghost"));
				dbappkey.setMailingUser(rs.getString("mailinguser"));
				dbappkey.setMailingPw(rs.getString("mailingpw"));
				
				return dbappkey;
			
			} else {

				return null;
				
			}
		
		} catch (NotFoundException e) {
			
			// NotFoundException is passed on unchanged so the caller still sees the JAX-RS
			// not-found type; every other exception is wrapped in RuntimeException below.
			e.printStackTrace();
			throw e;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			throw new RuntimeException("Error reading appkeys.", e);	
			
		} finally {
			
			if(jdbcAuth!= null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
			
		}
	}
	
	
	/**
	 * Returns what may be shown about a key to a given user: its own row, plus the provider's
	 * organisation and address taken from the template key it was created from. Address data for
	 * both the app and its provider is disclosed only if the app is activated or the caller owns
	 * it. An unknown key raises NotFoundException; other failures become RuntimeException.
	 */
	public static ExtendedAppKey getPublicAppKeyInformation(String appkey, User user) {
		
    	JDBCConnectionJNDI jdbcAuth = null;
		
    	try {
			
    		jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		
    		// Ownership is decided first through isAppOwner, which opens a second connection of
    		// its own while this one is held. A null user makes isAppOwner throw, and that
    		// RuntimeException is wrapped again by the last catch here.
    		boolean isAppOwner = AppSettingsRepository.isAppOwner(appkey, user);
    		
			String sql = "SELECT appkey, createdat, activatedat, templatekey, "
					+ " organisation, address_street, address_streetnumber, address_postcode, address_city, address_country"
					+ " FROM public.appkeys WHERE appkey = ?;";
			
			PreparedStatement ps = jdbcAuth.prepareStatement(sql);
			ps.setString(1, appkey);
			
			ResultSet rs = ps.executeQuery();
			
			// get app provider information from template key
			String templateKey = null;
			// Boxed, but always assigned a non-null value, so the later tests cannot fail on
			// unboxing.
			Boolean isAppActivated = false;
			
			ExtendedAppKey dbappkey = new ExtendedAppKey();
			
			if (rs.next()) {
				
				dbappkey.setAppKey(rs.getString("appkey"));
				dbappkey.setCreatedAt(rs.getString("createdat"));
				dbappkey.setActivatedAt(rs.getString("activatedat"));
				
				templateKey = rs.getString("templatekey");
				dbappkey.setTemplateKey(templateKey);
				
				// A key counts as activated exactly when activatedat is non-null; deactivateAppkey
				// sets it back to null, which hides the address again from non-owners.
				isAppActivated = rs.getString("activatedat") != null;
				
				// Example: an unactivated key looked up by someone other than its creator comes
				// back with appkey, createdat, a null activatedat and templatekey only, with every
				// address field left unset.
				if (isAppActivated || isAppOwner) {
					dbappkey.setOrganisation(rs.getString("organisation"));
					dbappkey.setAddressStreet(rs.getString("address_street"));
					dbappkey.setAddressStreetnumber(rs.getString("address_streetnumber"));
					dbappkey.setAddressPostcode(rs.getString("address_postcode"));
					dbappkey.setAddressCity(rs.getString("address_city"));
					dbappkey.setAddressCountry(rs.getString("address_country"));
				}
			
			} else {
			
				// A missing key is reported as NotFoundException, which the first catch rethrows
				// without wrapping.
				throw new NotFoundException("AppKey " + appkey + " not found.");
				
			}
			
			
			
			// The provider lookup obeys the same visibility rule as the app's own address. A key
			// without a template, or a template value with no row in appkeys, leaves every
			// provider field unset instead of failing.
			if (templateKey != null && (isAppActivated || isAppOwner)) {
				
				String sql1 = "SELECT appkey, createdat, activatedat, "
						+ " organisation, address_street, address_streetnumber, address_postcode, address_city, address_country"
						+ " FROM public.appkeys WHERE appkey = ?;";
				
				PreparedStatement ps1 = jdbcAuth.prepareStatement(sql1);
				ps1.setString(1, templateKey);
				
				ResultSet rs1 = ps1.executeQuery();
				
				// get app provider information from template key
			
				if (rs1.next()) {
					
					dbappkey.setProviderOrganisation(rs1.getString("organisation"));
					dbappkey.setProviderAddressStreet(rs1.getString("address_street"));
					dbappkey.setProviderAddressStreetnumber(rs1.getString("address_streetnumber"));
					dbappkey.setProviderAddressPostcode(rs1.getString("address_postcode"));
					dbappkey.setProviderAddressCity(rs1.getString("address_city"));
					dbappkey.setProviderAddressCountry(rs1.getString("address_country"));
				
				}
				
			}
			
			
			return dbappkey;
		
		} catch (NotFoundException e) {
			
			e.printStackTrace();
			throw e;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			throw new RuntimeException("Error reading appkey.", e);	
			
		} finally {
			
			if(jdbcAuth!= null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
			
		}
	}
	
	
	/**
	 * Returns the template key itself together with every activated key created from it, each with
	 * its app name and creation time. Both placeholders get the same value: the first matches
	 * derived keys through templatekey, the second matches the template's own row regardless of
	 * its activation. The join to public.appconfigs means only keys that already have a
	 * configuration row there appear. Example: template T with derived keys A (activated) and B
	 * (not activated), all configured, yields T and A.
	 */
	public static List<AppKey> getAppKeysByTemplateKey(String templateKey) {
		
    	JDBCConnectionJNDI jdbcAuth = null;
		
    	
		try {
			
			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		
			// In PostgreSQL DISTINCT(k.appkey) applies to the whole selected row; the parentheses
			// do not limit it to the key column.
			String sql = "SELECT distinct(k.appkey), k.templatekey, k.createdat, c.appname FROM public.appkeys k, public.appconfigs c "
					+ "WHERE k.appkey = c.appkey AND ((k.templatekey = ? AND k.activatedat IS NOT NULL) OR k.appkey = ?);";
			
			PreparedStatement p = jdbcAuth.prepareStatement(sql);
			p.setString(1, templateKey);
			p.setString(2, templateKey);
			
			System.out.println(p.toString());
			ResultSet rs = p.executeQuery();
			
			List<AppKey> appkeys = new ArrayList<>();
			while (rs.next()) {
				
				AppKey appkey = new AppKey();
				appkey.setAppKey(rs.getString("appkey"));
				appkey.setTemplateKey(rs.getString("templatekey"));
				appkey.setTitle(rs.getString("appname"));
				appkey.setCreatedAt(rs.getString("createdat"));
				
				appkeys.add(appkey);
				
			}
			
			return appkeys;
		
		} catch (Exception e) {
			
			e.printStackTrace();
			throw new RuntimeException("Error reading appkeys.", e);	
			
		} finally {
			
			if(jdbcAuth!= null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
			
		}
	}

	
    /**
     * Inserts a new key owned by the user, copying organisation, owner name and address fields
     * from the given AppKey; any key value inside that object is ignored and a fresh random one is
     * generated. activatedat is not written by this insert. On success the user's allowed
     * workspace count goes up by one and the new key string is returned. A template key with no
     * row raises NotFoundException; every other failure becomes RuntimeException.
     */
    public static String createAppKey(User user, AppKey appkey) {
    	
    	
    	JDBCConnectionJNDI jdbcAuth = null;
    	
    	try {
		
    		jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		
		
			// look up template key if given
			String templateAlias = null;
			// When a template is named it must exist, and its alias is kept so the new key can
			// inherit it. A template value with no row aborts here, before anything is inserted.
			if (appkey.getTemplateKey() != null) {
				
				PreparedStatement ps0 = jdbcAuth.prepareStatement("SELECT appkey, alias FROM public.appkeys WHERE appkey=?");
				ps0.setString(1, appkey.getTemplateKey());
				
				ResultSet rs0 = ps0.executeQuery();
				
				if (rs0.next()) {
					
					templateAlias = rs0.getString("alias");
					
				} else {
					
					throw new NotFoundException("Template key does not exist.");
					
				}
				
			}
			
	        String sql = "INSERT INTO public.appkeys "
	                + "(templatekey, organisation, ownername, address_street, address_streetnumber, "
	                + "address_postcode, address_city, createdby, appkey, alias, address_country) "
	                + "VALUES(?,?,?,?,?,?,?,?,?,?,?) RETURNING appkey;";
	        
	        PreparedStatement ps = jdbcAuth.prepareStatement(sql);
	      
	        ps.setString(1, appkey.getTemplateKey());
	        ps.setString(2, appkey.getOrganisation());
	        ps.setString(3, appkey.getOwnerName());
	        ps.setString(4, appkey.getAddressStreet());
	        ps.setString(5, appkey.getAddressStreetnumber());
	        ps.setString(6, appkey.getAddressPostcode());
	        ps.setString(7, appkey.getAddressCity());
	        ps.setInt(8, user.getId());
	        // The stored key is generated here, never taken from the request object; RETURNING
	        // appkey hands it back so the caller learns the value.
	        ps.setString(9, createAppKey());
	        String alias = appkey.getAlias();
	        // Only null triggers the fallback: an empty-string alias is stored as given, and with
	        // neither an alias nor a template the column gets NULL.
	        if (alias == null) alias = templateAlias; // for black label: use the alias from the correspondent TKEY if no new alias is provided
	        ps.setString(10, alias);
	        ps.setString(11, appkey.getAddressCountry());
	        	      
	        // executeQuery is used because RETURNING makes the INSERT produce a result set holding
	        // the new row.
	        ResultSet rs = ps.executeQuery();
	        // The workspace allowance is raised only after the insert has returned its row; if
	        // that call throws, the insert has already executed and the caller receives the
	        // RuntimeException below.
	        if (rs.next()) {
	        
	        	// add 1 to allowed workspace count
	        	UserRepository.incrementAllowedWorkspaceCount(user);
	        	
	            return rs.getString("appkey");
	            
	        } else throw new RuntimeException("Could not insert appkey.");
    	
    	} catch (NotFoundException e){
    		
    		// The template-missing case is rethrown as a new NotFoundException with the same
    		// message, which keeps it apart from the generic wrapping in the next catch.
    		e.printStackTrace();
    		throw new NotFoundException(e.getMessage());
    	
    	} catch (Exception e) {
        	
    		e.printStackTrace();
    		throw new RuntimeException("Cannot create appkey.", e);
    		
    	} finally {
    		
    		if(jdbcAuth != null){
    			jdbcAuth.closeAll();
    			jdbcAuth = null;
    		}
    	
    	}
    }
    
    
    /**
     * creates a new app key
     * @return new app key
     */
    private static String createAppKey() {
        // randomAlphanumeric draws 32 characters from A-Z, a-z and 0-9; lowercasing folds upper
        // and lower letters together, leaving 36 possible symbols per position, so "Q7xB..."
        // becomes "q7xb...".
        return RandomStringUtils.randomAlphanumeric(32).toLowerCase();
    }
    
	
	/**
	 * Writes the whole app configuration as one row keyed by appkey: a new key inserts, an
	 * existing key has every other listed column overwritten from the object. Because all columns
	 * are replaced, a string left null in the object clears the stored value and a null flag
	 * stores false, rather than keeping the old value. ON CONFLICT (appkey) depends on the UNIQUE
	 * constraint that createAppConfigTable puts on appkey.
	 */
	public static void saveAppConfiguration(AppConfiguration appConfiguration) {
				
    	JDBCConnectionJNDI jdbcAuth = null;

    	try {
    		
    		// The table name comes from TableTools and is spliced into the SQL text, since JDBC
    		// placeholders bind values and cannot stand for table names.
    		String appConfigTable = TableTools.getAppConfigurationTableName();
    		
    		jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		
	        // 50 columns, 50 placeholders in five rows of ten, and 50 setters below bound in the
	        // same order. Adding a column means changing the column list, a placeholder row, the
	        // SET clause and a setter together.
	        String sql = "INSERT INTO public." + appConfigTable + " "
	        		+ "(appkey, appname, appnameinternal, appversion, appicon, appurl, georeposearch, georepoauth, "
	        		+ "appfooter, routing, geolocation, geolocationfeaturesvisible, serverurl, usecookies,"
	        		+ "navigationservice, featurespropertieswindow, startzoomusercentered, requireauth, "
	        		+ "registerusersonworkspace,namecomponentfeaturedetail,sliderautostart, "
	        		+ "ispublicapp, activeaddnewpoiatlocation, "
	        		+ "defaultleftdrawercomponent, leftdrawercomponent,rightdrawercomponent, "
	        		+ "comments, documents, links, bibliography, pdfdownload,"
	        		+ "sizelimitimagewidth, sizelimitimageheight, timezone, timeformat, settingsdrawer,"
	        		+ "defaultsettingspage, fontsize, thememode, "
	        		+ "primarycolor, secondarycolor, accentcolor, "
	        		+ "shortprecisioncoordinates,tagssearch, observationssearch, observationstitle, openobservations,"
	        		+ "aboutpagetitle, isorderapp, defaultLanguage"
	        		+ ") VALUES("
	        		+ "?,?,?,?,?,?,?,?,?,?,"
	        		+ "?,?,?,?,?,?,?,?,?,?,"
	        		+ "?,?,?,?,?,?,?,?,?,?,"
	        		+ "?,?,?,?,?,?,?,?,?,?,"
	        		+ "?,?,?,?,?,?,?,?,?,?"
	        		+ ") ON CONFLICT (appkey) DO UPDATE "
	        		+ "SET appname=EXCLUDED.appname, appnameinternal=EXCLUDED.appnameinternal, "
	        		+ "appversion=EXCLUDED.appversion, appicon=EXCLUDED.appicon, appurl=EXCLUDED.appurl, "
	        		+ "georeposearch=EXCLUDED.georeposearch, georepoauth=EXCLUDED.georepoauth, "
	        		+ "appfooter=EXCLUDED.appfooter, routing=EXCLUDED.routing, geolocation=EXCLUDED.geolocation, "
	        		+ "geolocationfeaturesvisible=EXCLUDED.geolocationfeaturesvisible, "
	        		+ "serverurl=EXCLUDED.serverurl, usecookies=EXCLUDED.usecookies,navigationservice=EXCLUDED.navigationservice, "
	        		+ "featurespropertieswindow=EXCLUDED.featurespropertieswindow, "
	        		+ "startzoomusercentered=EXCLUDED.startzoomusercentered, requireauth=EXCLUDED.requireauth, "
	        		+ "registerusersonworkspace=EXCLUDED.registerusersonworkspace,"
	        		+ "namecomponentfeaturedetail=EXCLUDED.namecomponentfeaturedetail,sliderautostart=EXCLUDED.sliderautostart, "
	        		+ "ispublicapp=EXCLUDED.ispublicapp, activeaddnewpoiatlocation=EXCLUDED.activeaddnewpoiatlocation, "
	        		+ "defaultleftdrawercomponent=EXCLUDED.defaultleftdrawercomponent, "
	        		+ "leftdrawercomponent=EXCLUDED.leftdrawercomponent,rightdrawercomponent=EXCLUDED.rightdrawercomponent, "
	        		+ "comments=EXCLUDED.comments, documents=EXCLUDED.documents, links=EXCLUDED.links, "
	        		+ "bibliography=EXCLUDED.bibliography, pdfdownload=EXCLUDED.pdfdownload,"
	        		+ "sizelimitimagewidth=EXCLUDED.sizelimitimagewidth, sizelimitimageheight=EXCLUDED.sizelimitimageheight, "
	        		+ "timezone=EXCLUDED.timezone, timeformat=EXCLUDED.timeformat, "
	        		+ "settingsdrawer=EXCLUDED.settingsdrawer,defaultsettingspage=EXCLUDED.defaultsettingspage, "
	        			+ "fontsize=EXCLUDED.fontsize, thememode=EXCLUDED.thememode, "
	        		+ "primarycolor=EXCLUDED.primarycolor, secondarycolor=EXCLUDED.secondarycolor, "
	        			+ "accentcolor=EXCLUDED.accentcolor, "
	        			+ "shortprecisioncoordinates=EXCLUDED.shortprecisioncoordinates,"
	        		+ "tagssearch=EXCLUDED.tagssearch, observationssearch=EXCLUDED.observationssearch, "
	        			+ "observationstitle=EXCLUDED.observationstitle, openobservations=EXCLUDED.openobservations,"
	        		+ "aboutpagetitle=EXCLUDED.aboutpagetitle, isorderapp=EXCLUDED.isorderapp, defaultLanguage=EXCLUDED.defaultLanguage;";
	        
	        // i tracks the placeholder position; each setter post-increments it, so the order of
	        // these calls must match the column list exactly. A skipped or swapped line shifts
	        // every later value into the wrong column.
	        int i = 1;
		        
	        PreparedStatement ps = jdbcAuth.prepareStatement(sql);
	      
	        ps.setString(i++, appConfiguration.getAppKey());
	        ps.setString(i++, appConfiguration.getAppName());
	        ps.setString(i++, appConfiguration.getAppNameInternal());
	        ps.setString(i++, appConfiguration.getAppVersion());
	        ps.setString(i++, appConfiguration.getAppIcon());
	        ps.setString(i++, appConfiguration.getAppUrl());
	        // Nested search and auth settings are stored as JSON text and parsed back by
	        // getAppConfiguration with the same classes.
	        ps.setString(i++, JsonConverter.toJson(appConfiguration.getSearch()));
	        ps.setString(i++, JsonConverter.toJson(appConfiguration.getAuth()));
	        // Comparing with Boolean.TRUE turns a null flag into false instead of failing on
	        // unboxing; the same pattern is used for every boolean column in this file.
	        ps.setBoolean(i++, appConfiguration.getAppFooter() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getRouting() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getGeolocation() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getGeolocationFeaturesVisible() == Boolean.TRUE);
	        ps.setString(i++, appConfiguration.getServerUrl());
	        ps.setBoolean(i++, appConfiguration.getUseCookies() == Boolean.TRUE);
	        ps.setString(i++, appConfiguration.getNavigationService());
	        ps.setString(i++, appConfiguration.getFeaturesPropertiesWindow());
	        ps.setBoolean(i++, appConfiguration.getStartZoomUserCentered() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getRequireAuth() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getRegisterUsersOnWorkspace() == Boolean.TRUE);
	        ps.setString(i++, appConfiguration.getNameComponentFeatureDetail());
	        ps.setBoolean(i++, appConfiguration.getSliderAutostart() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getIsPublicApp() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getActiveAddNewPoiAtLocation() == Boolean.TRUE);
	        ps.setString(i++, appConfiguration.getDefaultLeftDrawerComponent());
	        // The drawer component lists are stored as JSON arrays and read back as lists of
	        // strings.
	        ps.setString(i++, JsonConverter.toJson(appConfiguration.getLeftDrawerComponent()));
	        ps.setString(i++, JsonConverter.toJson(appConfiguration.getRightDrawerComponent()));
	        ps.setBoolean(i++, appConfiguration.getComments() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getDocuments() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getLinks() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getBibliography() == Boolean.TRUE);
	        ps.setString(i++, appConfiguration.getPdfDownload());
	        // Width and height come from one nested object and are stored as two integer columns;
	        // getAppConfiguration rebuilds the object from them.
	        ps.setInt(i++, appConfiguration.getSizeLimitImage().getWidth());
	        ps.setInt(i++, appConfiguration.getSizeLimitImage().getHeight());
	        ps.setString(i++, appConfiguration.getTimeZone());
	        ps.setString(i++, appConfiguration.getTimeFormat());
	        ps.setBoolean(i++, appConfiguration.getSettingsDrawer() == Boolean.TRUE);
	        ps.setString(i++, appConfiguration.getDefaultSettingsPage());
	        ps.setInt(i++, appConfiguration.getFontSize());
	        ps.setString(i++, appConfiguration.getThemeMode());
	        ps.setString(i++, appConfiguration.getPrimaryColor());
	        ps.setString(i++, appConfiguration.getSecondaryColor());
	        ps.setString(i++, appConfiguration.getAccentColor());
	        ps.setInt(i++, appConfiguration.getShortPrecisionCoordinates());
	        ps.setBoolean(i++, appConfiguration.getTagsSearch() == Boolean.TRUE);
	        ps.setBoolean(i++, appConfiguration.getObservationsSearch() == Boolean.TRUE);
	        ps.setString(i++, appConfiguration.getObservationsTitle());
	        ps.setBoolean(i++, appConfiguration.getOpenObservations() == Boolean.TRUE);
	        ps.setString(i++, appConfiguration.getAboutPageTitle());
	        ps.setBoolean(i++, appConfiguration.getIsOrderApp() == Boolean.TRUE);
	        ps.setString(i++, appConfiguration.getDefaultLanguage());
	        
	        System.out.println(ps.toString());
	        
	        ps.execute();
	        	    	
    	} catch (Exception e) {
        	
            e.printStackTrace();
            throw new RuntimeException("Could not insert app config.",e);
    		
    	} finally {
    		
    		if(jdbcAuth != null){
    			jdbcAuth.closeAll();
    			jdbcAuth = null;
    		}
    	
    	}
    }
	
	
	/**
	 * Synchronises the stored layers of one app with the given list: each layer is upserted by
	 * (appkey, id), then stored layers whose id is absent from the list are deleted. Example:
	 * stored a, b, c and a request with a, c, d leaves a and c updated, d inserted and b removed.
	 * An empty list deletes every layer of the app. Every row takes the appkey of the container
	 * object, not a per-layer value.
	 */
	public static void saveAppLayersConfiguration(AppLayersConfiguration appLayersConfiguration) {
		
    	JDBCConnectionJNDI jdbcAuth = null;

    	try {
    		String appLayerTable = TableTools.getAppLayerTableName();
    		
    		jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		
    		// The ids collected during the upserts decide which rows survive the cleanup pass, so
    		// they must all be gathered before it runs.
    		List<String> layerIdsToSave = new ArrayList<>();
    		
    		// If two entries share an id, both upserts hit the same row and the later entry wins.
    		for (AppLayerConfiguration appLayerConfiguration: appLayersConfiguration.getAppLayerConfigurations()) {
    			
    			layerIdsToSave.add(appLayerConfiguration.getId());
        		
    	        String sql = 
        			"INSERT INTO public."+ appLayerTable + " "
        			+ "(appkey, id, name, icon, type, workspace, georeponame, categories, tags, visible, "
        			+ "legend, edit, translate, clearable, selectable, navigation, class, declutter, "
        			+ "searchable, primaryLayer, nameProperty, categoryProperty, areaProperty, strokeColor, "
        			+ "strokeWidth, fillColor, properties, style, fromLocal, descriptionProperty"
        			+ ") VALUES("
        			+ "?,?,?,?,?,?,?,?,?,?,"
        			+ "?,?,?,?,?,?,?,?,?,?,"
        			+ "?,?,?,?,?,?,?,?,?,?"
        			+ ") ON CONFLICT (appkey,id) DO UPDATE "
        			+ "SET name=EXCLUDED.name, icon=EXCLUDED.icon, type=EXCLUDED.type, "
        			+ "workspace=EXCLUDED.workspace, georeponame=EXCLUDED.georeponame, categories=EXCLUDED.categories, "
        			+ "tags=EXCLUDED.tags, visible=EXCLUDED.visible, "
        			+ "legend=EXCLUDED.legend, edit=EXCLUDED.edit, translate=EXCLUDED.translate, clearable=EXCLUDED.clearable, "
        			+ "selectable=EXCLUDED.selectable, navigation=EXCLUDED.navigation, class=EXCLUDED.class, declutter=EXCLUDED.declutter, "
        			+ "searchable=EXCLUDED.searchable, primaryLayer=EXCLUDED.primaryLayer, nameProperty=EXCLUDED.nameProperty, "
        			+ "categoryProperty=EXCLUDED.categoryProperty, areaProperty=EXCLUDED.areaProperty, strokeColor=EXCLUDED.strokeColor, "
        			+ "strokeWidth=EXCLUDED.strokeWidth, fillColor=EXCLUDED.fillColor, properties=EXCLUDED.properties, "
        			+ "style=EXCLUDED.style, fromLocal=EXCLUDED.fromLocal, descriptionProperty=EXCLUDED.descriptionProperty;";
    	        
		        // 30 columns, 30 placeholders and 30 setters, bound in the order of the column
		        // list above. Keep all four in step when adding a column.
		        int i = 1; 
		        
		        PreparedStatement ps = jdbcAuth.prepareStatement(sql);		      
		        ps.setString(i++, appLayersConfiguration.getAppKey());  
		        ps.setString(i++, appLayerConfiguration.getId());  
		        ps.setString(i++, appLayerConfiguration.getName());  
		        ps.setString(i++, appLayerConfiguration.getIcon());  
		        ps.setString(i++, appLayerConfiguration.getType());
		        ps.setString(i++, appLayerConfiguration.getWorkspace());
		        ps.setString(i++, appLayerConfiguration.getGeoreponame());  
		        // Categories, tags and properties are stored as JSON text and parsed back into
		        // typed lists by getAppLayersConfiguration.
		        ps.setString(i++, JsonConverter.toJson(appLayerConfiguration.getCategories()));
		        ps.setString(i++, JsonConverter.toJson(appLayerConfiguration.getTags()));
		        ps.setBoolean(i++, appLayerConfiguration.getVisible() == Boolean.TRUE);
		        ps.setBoolean(i++, appLayerConfiguration.getLegend() == Boolean.TRUE);
		        ps.setBoolean(i++, appLayerConfiguration.getEdit() == Boolean.TRUE);
		        ps.setBoolean(i++, appLayerConfiguration.getTranslate() == Boolean.TRUE);
		        ps.setBoolean(i++, appLayerConfiguration.getClearable() == Boolean.TRUE);
		        ps.setBoolean(i++, appLayerConfiguration.getSelectable() == Boolean.TRUE);
		        ps.setBoolean(i++, appLayerConfiguration.getNavigation() == Boolean.TRUE);
		        ps.setString(i++, appLayerConfiguration.getClassType());
		        ps.setBoolean(i++, appLayerConfiguration.getDeclutter() == Boolean.TRUE);
		        ps.setBoolean(i++, appLayerConfiguration.getSearchable() == Boolean.TRUE);
		        ps.setBoolean(i++, appLayerConfiguration.getPrimaryLayer() == Boolean.TRUE);
		        ps.setString(i++, appLayerConfiguration.getNameProperty());
		        ps.setString(i++, appLayerConfiguration.getCategoryProperty());
		        ps.setString(i++, appLayerConfiguration.getAreaProperty());
		        ps.setString(i++, appLayerConfiguration.getStrokeColor());
		        ps.setString(i++, appLayerConfiguration.getStrokeWidth());
		        ps.setString(i++, appLayerConfiguration.getFillColor());
		        ps.setString(i++, JsonConverter.toJson(appLayerConfiguration.getProperties()));		        
		        ps.setString(i++, appLayerConfiguration.getStyle());
		        ps.setBoolean(i++, appLayerConfiguration.getFromLocal() == Boolean.TRUE);
		        ps.setString(i++, appLayerConfiguration.getDescriptionProperty());
		        System.out.println(ps.toString());
		        ps.execute();
    		}
    		
    		// delete all layers that are not in the json
    		String sql1 =
    		"SELECT * FROM public."+ appLayerTable + " "
    		+ "WHERE appkey=?";
    		
    		PreparedStatement ps1 = jdbcAuth.prepareStatement(sql1);
    		ps1.setString(1, appLayersConfiguration.getAppKey());
    		// The current rows are read after all upserts, so freshly inserted ids are among them
    		// and are kept because they are in the list.
    		ResultSet rs = ps1.executeQuery();
    		while(rs.next()) {
    			String layerId = rs.getString("id");
    			// Ids are compared with String.equals through List.contains; each unmatched row is
    			// removed with its own DELETE statement.
    			if (!layerIdsToSave.contains(layerId)) {
    				String sql2 = "DELETE FROM public."+ appLayerTable + " "
    						+ "WHERE appkey=? and id=?";
    				
    				PreparedStatement ps2 = jdbcAuth.prepareStatement(sql2);
    				ps2.setString(1, appLayersConfiguration.getAppKey());
    				ps2.setString(2, layerId);
    				ps2.executeUpdate();
    			}
    		}
    	
    	} catch (Exception e) {
        	
            e.printStackTrace();
            throw new RuntimeException("Could not insert app layers config.",e);
    		
    	} finally {
    		
    		if(jdbcAuth != null){
    			jdbcAuth.closeAll();
    			jdbcAuth = null;
    		}
    	
    	}
    }
	
	
	/**
	 * Stores the full base-layer list of an app as one JSON text value, replacing any earlier list
	 * for that appkey; entries are not merged. ON CONFLICT (appkey) needs the UNIQUE appkey column
	 * created by createAppBaseLayerConfigTable.
	 */
	public static void saveAppBaseLayersConfiguration(AppBaseLayersConfiguration appBaseLayersConfiguration) {
		
    	JDBCConnectionJNDI jdbcAuth = null;

    	try {
    		String appBaseLayerTable = TableTools.getAppBaseLayerTableName();
    		
    		jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		    		
    		String sql = "INSERT INTO public." + appBaseLayerTable +" (appkey, baselayers) "
    				+ "VALUES(?,?) ON CONFLICT (appkey) DO UPDATE SET baselayers=EXCLUDED.baselayers;";
	        
	        PreparedStatement ps = jdbcAuth.prepareStatement(sql);
	      
	        ps.setString(1, appBaseLayersConfiguration.getAppKey());
	        ps.setString(2, JsonConverter.toJson(appBaseLayersConfiguration.getAppBaseLayerConfigurations()));
	        
	        System.out.println(ps.toString());
	        
	        ps.execute();
	    	
    	} catch (Exception e) {
        	
            e.printStackTrace();
            throw new RuntimeException("Could not insert base layers config.",e);
    		
    	} finally {
    		
    		if(jdbcAuth != null){
    			jdbcAuth.closeAll();
    			jdbcAuth = null;
    		}
    	
    	}
    }
	
	
	/**
	 * Stores the app details as one JSON text value per appkey, replacing any earlier value; ON
	 * CONFLICT (appkey) needs the UNIQUE appkey column that createAppDetailsConfigTable defines.
	 */
	public static void saveAppDetailsConfiguration(AppDetailsConfiguration appDetailsConfiguration) {
		
    	JDBCConnectionJNDI jdbcAuth = null;

    	try {
    		String appDetailsTable = TableTools.getAppDetailsTableName();
    		
    		jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		    		
    		String sql = "INSERT INTO public." + appDetailsTable +" (appkey, appdetails) "
    				+ "VALUES(?,?) ON CONFLICT (appkey) DO UPDATE SET appdetails=EXCLUDED.appdetails;";
	        
	        PreparedStatement ps = jdbcAuth.prepareStatement(sql);
	      
	        ps.setString(1, appDetailsConfiguration.getAppKey());
	        ps.setString(2, JsonConverter.toJson(appDetailsConfiguration.getAppDetails()));
	        
	        System.out.println(ps.toString());
	        
	        ps.execute();
	    	
    	} catch (Exception e) {
        	
            e.printStackTrace();
            throw new RuntimeException("Could not insert app details config.",e);
    		
    	} finally {
    		
    		if(jdbcAuth != null){
    			jdbcAuth.closeAll();
    			jdbcAuth = null;
    		}
    	
    	}
    }
	
	
	/**
	 * Returns true when an appkeys row has this key and was created by this user's id. A null key
	 * answers false without touching the database; a null user or any database error ends in a
	 * RuntimeException that carries no cause.
	 */
	public static boolean isAppOwner(String appkey, User user)  {
		
		if (appkey == null) return false;
		
		JDBCConnectionJNDI jdbcAuth = null;
		
		try {
		
			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			String sql = "SELECT appkey FROM public.appkeys WHERE appkey = ? and createdby = "+ user.getId() + ";";
			
            PreparedStatement ps = jdbcAuth.prepareStatement(sql);
            ps.setString(1, appkey);

            ResultSet rs = jdbcAuth.executePreparedQuery(ps);            
            
            if (rs.next()) return true;
            
            return false;
	    	
		} catch (Exception e) {
			
	        e.printStackTrace();
	        throw new RuntimeException("Error getting app ownership info.");
	        
	    } finally {
	    	
	    	if (jdbcAuth != null) {
		    	jdbcAuth.closeAll();
		    	jdbcAuth = null;
	    	}
	    	
	    }
    }
	
	
	/**
	 * Creates the app configuration table only if tableExists reports it missing; an existing
	 * table is left as it is, so columns added to this DDL later are not added to it. appkey is
	 * UNIQUE, which the ON CONFLICT (appkey) upsert in saveAppConfiguration depends on. The
	 * boolean defaults apply only to inserts that omit the column, and saveAppConfiguration always
	 * supplies every column.
	 */
	public static void createAppConfigTable() throws SQLException {

		JDBCConnectionJNDI jdbcAuth = null;
		// The table name is computed before the try, so a failure in TableTools is not wrapped
		// into SQLException here.
		String appConfigTable = TableTools.getAppConfigurationTableName();
		
		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			// The early return still passes through finally, so the connection is closed.
			if (ParentDatasetRepository.tableExists(jdbcAuth, "public", appConfigTable)) return;
			
			String sql = 
					"CREATE TABLE IF NOT EXISTS public." + appConfigTable + "(" + 
					"id serial PRIMARY KEY, " +
					"appkey text NOT NULL UNIQUE, appname text, appnameinternal text, appversion text, "
					+ "appicon text, appurl text, georeposearch text, georepoauth text, "
					+ "appfooter boolean default true, routing boolean default false, "
					+ "geolocation boolean default false, geolocationfeaturesvisible  boolean default false, "
					+ "serverurl text, usecookies boolean default false,"
					+ "navigationservice text, featurespropertieswindow text, startzoomusercentered boolean, requireauth boolean, "
					+ "registerusersonworkspace boolean,namecomponentfeaturedetail text,sliderautostart boolean, "
					+ "ispublicapp boolean default false, activeaddnewpoiatlocation boolean default false, "
					+ "defaultleftdrawercomponent text, leftdrawercomponent text,rightdrawercomponent text, "
					+ "comments boolean default false, documents boolean default false, links boolean default false, "
					+ "bibliography boolean default false,pdfdownload text, "
					+ "sizelimitimagewidth integer, sizelimitimageheight integer, timezone text, timeformat text, "
					+ "settingsdrawer boolean default false,defaultsettingspage text, "
					+ "fontsize integer, thememode text, "
					+ "primarycolor text, secondarycolor text, accentcolor text, "
					+ "shortprecisioncoordinates integer,tagssearch boolean default false, observationssearch boolean default false, "
					+ "observationstitle text, openobservations boolean default false,aboutpagetitle text, "
					+ "isorderapp boolean default false, defaultlanguage text"
					+ ");";
			
				System.out.println(sql);
			jdbcAuth.execute(sql);
		
		} catch (Exception e) {
		
			e.printStackTrace();
			// Any failure, SQL or not, is rethrown as SQLException with the original as cause,
			// matching the throws clause; the other create methods do the same.
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
	}
	
	
	/**
	 * Creates the layer table together with a unique index on (appkey, id), sent as one string
	 * holding two statements. That index is what lets saveAppLayersConfiguration use ON CONFLICT
	 * (appkey,id). Because of the early return, an existing table gets neither statement, so the
	 * index is only created along with the table.
	 */
	public static void createAppLayerConfigTable() throws SQLException {

		JDBCConnectionJNDI jdbcAuth = null;
		String appLayerTable = TableTools.getAppLayerTableName();
		
		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			if (ParentDatasetRepository.tableExists(jdbcAuth, "public", appLayerTable)) return;
			
			// Unquoted mixed-case names such as primaryLayer and nameProperty fold to lower case
			// in PostgreSQL, which is why getAppLayersConfiguration reads them as primarylayer and
			// nameproperty. layerid is a generated surrogate key; id is the layer id supplied by
			// the app.
			String sql = 
					"CREATE TABLE IF NOT EXISTS public." + appLayerTable + "" + 
					"(layerid serial PRIMARY KEY, " +
					"appkey text NOT NULL, " +
					"id text, name text, icon text, type text, workspace text, "
					+ "georeponame text, categories text, tags text, visible boolean "
					+ "default false, legend boolean default false, edit boolean default false, "
					+ "translate boolean default false, clearable boolean default false, "
					+ "selectable boolean default false, navigation boolean default false, "
					+ "class text, declutter boolean default false, searchable boolean default false, "
					+ "primaryLayer boolean default false, nameProperty text, "
					+ "categoryProperty text, areaProperty text, descriptionProperty text, "
					+ "strokeColor text, strokeWidth text, "
					+ "fillColor text, properties text, style text, fromlocal boolean);"
					+ "CREATE UNIQUE INDEX IF NOT EXISTS uniq_idx_" + appLayerTable + "_appkey_id "
					+ " ON " + appLayerTable + "(appkey, id);";
			
				System.out.println(sql);
			jdbcAuth.execute(sql);

		} catch (Exception e) {
		
			e.printStackTrace();
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
	}
	
	
	/**
	 * One row per app: appkey is UNIQUE and NOT NULL, and baselayers holds the JSON list written
	 * by saveAppBaseLayersConfiguration.
	 */
	public static void createAppBaseLayerConfigTable() throws SQLException {
		
		String appBaseLayerTable = TableTools.getAppBaseLayerTableName();
		
		JDBCConnectionJNDI jdbcAuth = null;

		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			if (ParentDatasetRepository.tableExists(jdbcAuth, "public", appBaseLayerTable)) return;
			
			String sql = 
					"CREATE TABLE IF NOT EXISTS public." + appBaseLayerTable + "" + 
					"(id serial PRIMARY KEY, " +
					"appkey text UNIQUE NOT NULL, baselayers text);";
			
				System.out.println(sql);
			jdbcAuth.execute(sql);
		
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
	}
	
	
	/**
	 * One row per app, keyed by a UNIQUE appkey, with the details JSON written by
	 * saveAppDetailsConfiguration.
	 */
	public static void createAppDetailsConfigTable() throws SQLException {
		
		String appDetailsTable = TableTools.getAppDetailsTableName();
		
		JDBCConnectionJNDI jdbcAuth = null;

		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			if (ParentDatasetRepository.tableExists(jdbcAuth, "public", appDetailsTable)) return;
			
			String sql = 
					"CREATE TABLE IF NOT EXISTS public." + appDetailsTable + "" + 
					"(id serial PRIMARY KEY, " +
					"appkey text UNIQUE NOT NULL, appdetails text);";
			
				System.out.println(sql);
			jdbcAuth.execute(sql);
		
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
	}
	
	
	/**
	 * One row per app, keyed by a UNIQUE appkey, with the manifest JSON written by
	 * saveAppManifest.
	 */
	public static void createAppManifestTable() throws SQLException {
		
		String appManifestTable = TableTools.getAppManifestTableName();
		
		JDBCConnectionJNDI jdbcAuth = null;

		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			if (ParentDatasetRepository.tableExists(jdbcAuth, "public", appManifestTable)) return;
			
			String sql = 
					"CREATE TABLE IF NOT EXISTS public." + appManifestTable + "" + 
					"(id serial PRIMARY KEY, " +
					"appkey text UNIQUE NOT NULL, manifest text);";
			
				System.out.println(sql);
			jdbcAuth.execute(sql);
		
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
	}
	
	/**
	 * Reads the single configuration row of an app and rebuilds an AppConfiguration, parsing the
	 * JSON columns back into their classes. A missing row throws NotFoundException inside the try,
	 * so callers receive it wrapped in SQLException like any other failure.
	 */
	public static AppConfiguration getAppConfiguration(String appkey) throws SQLException {
		
		String appConfigTable = TableTools.getAppConfigurationTableName();
		JDBCConnectionJNDI jdbcAuth = null;
		
		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			String sql = "SELECT * FROM public." + appConfigTable + " WHERE appkey = ?;";	
			
            PreparedStatement ps = jdbcAuth.prepareStatement(sql);
            ps.setString(1, appkey);
            
            System.out.println(ps.toString());
            
            ResultSet rs = jdbcAuth.executePreparedQuery(ps);                
            
            if (!rs.next()) throw new NotFoundException("No app configuration available.");
            
            AppConfiguration appConfig = new AppConfiguration();
            
            appConfig.setAppName(rs.getString("appname"));
            appConfig.setAppNameInternal(rs.getString("appnameinternal"));
            appConfig.setAppVersion(rs.getString("appversion"));
            appConfig.setAppIcon(rs.getString("appicon"));
            appConfig.setAppUrl(rs.getString("appurl"));
            appConfig.setSearch(
            		JsonConverter.fromJson(rs.getString("georeposearch"), 
            				GeorepoConfigSearch.class));
            appConfig.setAuth(
            		JsonConverter.fromJson(rs.getString("georepoauth"), 
            				GeorepoConfigAuth.class));
            // getBoolean returns false for SQL NULL, so a flag never written reads back as false;
            // getInt likewise yields 0 for a NULL width, height, font size or precision.
            appConfig.setAppFooter(rs.getBoolean("appfooter"));
            appConfig.setRouting(rs.getBoolean("routing"));
            appConfig.setGeolocation(rs.getBoolean("geolocation"));
            appConfig.setGeolocationFeaturesVisible(rs.getBoolean("geolocationfeaturesvisible"));
            appConfig.setServerUrl(rs.getString("serverurl"));
            appConfig.setUseCookies(rs.getBoolean("usecookies"));
            appConfig.setNavigationService(rs.getString("navigationservice"));
            appConfig.setFeaturesPropertiesWindow(rs.getString("featurespropertieswindow"));
            appConfig.setStartZoomUserCentered(rs.getBoolean("startzoomusercentered"));
            // JDBC column labels are matched case-insensitively, so RequireAuth and
            // defaultLanguage find the lower-case columns.
            appConfig.setRequireAuth(rs.getBoolean("RequireAuth"));
            appConfig.setRegisterUsersOnWorkspace(rs.getBoolean("registerusersonworkspace"));
            appConfig.setNameComponentFeatureDetail(rs.getString("namecomponentfeaturedetail"));
            appConfig.setSliderAutostart(rs.getBoolean("sliderautostart"));
            appConfig.setIsPublicApp(rs.getBoolean("ispublicapp"));
            appConfig.setActiveAddNewPoiAtLocation(rs.getBoolean("activeaddnewpoiatlocation"));
            appConfig.setDefaultLeftDrawerComponent(rs.getString("defaultleftdrawercomponent"));
            appConfig.setLeftDrawerComponent(
            		JsonConverter.fromJsonToList(rs.getString("leftdrawercomponent"), String.class));
            appConfig.setRightDrawerComponent(
            		JsonConverter.fromJsonToList(rs.getString("rightdrawercomponent"), String.class));
            appConfig.setComments(rs.getBoolean("comments"));
            appConfig.setDocuments(rs.getBoolean("documents"));
            appConfig.setLinks(rs.getBoolean("links"));
            appConfig.setBibliography(rs.getBoolean("bibliography"));
            appConfig.setPdfDownload(rs.getString("pdfdownload"));
            // Rebuilds the image size limit from the two integer columns written by
            // saveAppConfiguration.
            GeorepoConfigImageSize size = new GeorepoConfigImageSize();
            size.setHeight(rs.getInt("sizelimitimageheight"));
            size.setWidth(rs.getInt("sizelimitimagewidth"));
            appConfig.setSizeLimitImage(size);
            appConfig.setTimeZone(rs.getString("timezone"));
            appConfig.setTimeFormat(rs.getString("timeformat"));
            appConfig.setSettingsDrawer(rs.getBoolean("settingsdrawer"));
            appConfig.setDefaultSettingsPage(rs.getString("defaultsettingspage"));
            appConfig.setFontSize(rs.getInt("fontsize"));
            appConfig.setThemeMode(rs.getString("thememode"));
            appConfig.setPrimaryColor(rs.getString("primarycolor"));
            appConfig.setSecondaryColor(rs.getString("secondarycolor"));
            appConfig.setAccentColor(rs.getString("accentcolor"));
            appConfig.setShortPrecisionCoordinates(rs.getInt("shortprecisioncoordinates"));
            appConfig.setTagsSearch(rs.getBoolean("tagssearch"));
            appConfig.setObservationsSearch(rs.getBoolean("observationssearch"));
            appConfig.setObservationsTitle(rs.getString("observationstitle"));
            appConfig.setOpenObservations(rs.getBoolean("openobservations"));
            appConfig.setAboutPageTitle(rs.getString("aboutpagetitle"));
            appConfig.setIsOrderApp(rs.getBoolean("isorderapp"));
            appConfig.setDefaultLanguage(rs.getString("defaultLanguage"));
            
            return appConfig;
            
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
		
	}
	
	
	/**
	 * Returns every layer row of an app; unlike the other readers, an app with no layers yields an
	 * empty list rather than NotFoundException. Rows arrive in the order the database chooses, as
	 * the query has no ORDER BY. The container takes the requested appkey, since the appkey column
	 * of the rows is not read.
	 */
	public static AppLayersConfiguration getAppLayersConfiguration(String appkey) throws SQLException {
		
		String appLayerTable = TableTools.getAppLayerTableName();
		JDBCConnectionJNDI jdbcAuth = null;
		
		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			String sql = "SELECT * FROM public." + appLayerTable + " WHERE appkey = ?;";	
			
            PreparedStatement ps = jdbcAuth.prepareStatement(sql);
            ps.setString(1, appkey);
            
            System.out.println(ps.toString());
            
            ResultSet rs = jdbcAuth.executePreparedQuery(ps);                
            
            AppLayersConfiguration appLayersConfiguration = new AppLayersConfiguration();
            appLayersConfiguration.setAppKey(appkey);
            appLayersConfiguration.setAppLayerConfigurations(new ArrayList<AppLayerConfiguration>());
            
            while (rs.next()) {
                                
                AppLayerConfiguration layerConfig = new AppLayerConfiguration();
                
                layerConfig.setId(rs.getString("id"));
                layerConfig.setName(rs.getString("name"));
                layerConfig.setIcon(rs.getString("icon"));
                layerConfig.setType(rs.getString("type"));
                layerConfig.setWorkspace(rs.getString("workspace"));
                layerConfig.setGeoreponame(rs.getString("georeponame"));
                // The JSON columns written by saveAppLayersConfiguration are parsed back into
                // typed lists: strings here, tags next, and layer properties further down.
                layerConfig.setCategories(
                		JsonConverter.fromJsonToList(rs.getString("categories"), String.class));
                layerConfig.setTags(
                		JsonConverter.fromJsonToList(rs.getString("tags"), GeorepoConfigTag.class));
                layerConfig.setVisible(rs.getBoolean("visible"));
                layerConfig.setLegend(rs.getBoolean("legend"));
                layerConfig.setEdit(rs.getBoolean("edit"));
                layerConfig.setTranslate(rs.getBoolean("translate"));
                layerConfig.setClearable(rs.getBoolean("clearable"));
                layerConfig.setSelectable(rs.getBoolean("selectable"));
                layerConfig.setNavigation(rs.getBoolean("navigation"));
                layerConfig.setClassType(rs.getString("class"));
                layerConfig.setDeclutter(rs.getBoolean("declutter"));
                layerConfig.setSearchable(rs.getBoolean("searchable"));
                layerConfig.setPrimaryLayer(rs.getBoolean("primarylayer"));
                layerConfig.setNameProperty(rs.getString("nameproperty"));
                layerConfig.setCategoryProperty(rs.getString("categoryproperty"));
                layerConfig.setAreaProperty(rs.getString("areaproperty"));
                layerConfig.setDescriptionProperty(rs.getString("descriptionproperty"));
                layerConfig.setStrokeColor(rs.getString("strokecolor"));
                layerConfig.setStrokeWidth(rs.getString("strokewidth"));
                layerConfig.setFillColor(rs.getString("fillcolor"));
                layerConfig.setProperties(
                		JsonConverter.fromJsonToList(
                				rs.getString("properties"), 
                				GeorepoConfigLayerProperties.class));
                layerConfig.setStyle(rs.getString("style"));
                layerConfig.setFromLocal(rs.getBoolean("fromlocal"));
                
                appLayersConfiguration.getAppLayerConfigurations().add(layerConfig);
                
            }
            
            return appLayersConfiguration;
            
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
		
	}
	
	
	/**
	 * Reads the stored base-layer list as generic objects, because the JSON is kept without a
	 * fixed element class. No row raises NotFoundException, which reaches the caller wrapped in
	 * SQLException by the catch below.
	 */
	public static AppBaseLayersConfiguration getAppBaseLayersConfiguration(String appkey) throws SQLException {
		
		String appBaseLayerTable = TableTools.getAppBaseLayerTableName();
		
		JDBCConnectionJNDI jdbcAuth = null;
		
		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			String sql = "SELECT * FROM public." + appBaseLayerTable + " WHERE appkey = ?;";
			
            PreparedStatement ps = jdbcAuth.prepareStatement(sql);
            ps.setString(1, appkey);
            
            System.out.println(ps.toString());
            
            ResultSet rs = jdbcAuth.executePreparedQuery(ps);                
            
            if (!rs.next()) throw new NotFoundException("No base layers found for appkey " + appkey + ".");
            
            AppBaseLayersConfiguration appBaseLayersConfiguration = new AppBaseLayersConfiguration();
            
            appBaseLayersConfiguration.setAppKey(appkey);
            appBaseLayersConfiguration.setAppBaseLayerConfigurations(
            		JsonConverter.fromJsonToList(rs.getString("baselayers"), 
            		Object.class));
                        
            return appBaseLayersConfiguration;
            
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
		
	}
	
	
	/**
	 * Reads the stored details JSON as a list of generic objects. Any failure, from a missing row
	 * to a database or JSON parsing error, surfaces as the same NotFoundException with the same
	 * message.
	 */
	public static AppDetailsConfiguration getAppDetailsConfiguration(String appkey) throws NotFoundException, SQLException {
		
		String appDetailsTable = TableTools.getAppDetailsTableName();
		
		JDBCConnectionJNDI jdbcAuth = null;
		AppDetailsConfiguration appDetailsConfiguration = new AppDetailsConfiguration();
		
		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			String sql = "SELECT * FROM public." + appDetailsTable + " WHERE appkey = ?;";
			
            PreparedStatement ps = jdbcAuth.prepareStatement(sql);
            ps.setString(1, appkey);
            
            System.out.println(ps.toString());
            
            ResultSet rs = jdbcAuth.executePreparedQuery(ps);                
            
            if (!rs.next()) throw new NotFoundException("No app details found for appkey " + appkey + ".");
            
            appDetailsConfiguration.setAppKey(appkey);
            appDetailsConfiguration.setAppDetails(
            		JsonConverter.fromJsonToList(rs.getString("appdetails"), 
            		Object.class));
                        
            return appDetailsConfiguration;
            
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new NotFoundException("No app details found for appkey " + appkey + ".");
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
		
	}
	
	
	/**
	 * True only when the key exists, was created by this user, has a non-null activatedat, and the
	 * creator's users row is enabled. Example: an activated key whose creator is disabled answers
	 * false. Null arguments throw at once; only SQLException is converted, so other runtime errors
	 * pass through unchanged.
	 */
	public static boolean isAppkeyActivated(String appkey, User user) {
		
		if (appkey == null || user == null) throw new RuntimeException("No appkey or user provided.");
		
		JDBCConnectionJNDI jdbcAuth = null;
		
		try {
			
			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			String sql = "SELECT activatedat FROM public.appkeys a, public.users u "
					+ "WHERE a.createdby = u.id AND appkey = ? and createdby = "+ user.getId() + " "
					+ "AND activatedat IS NOT NULL "
					+ "AND u.enabled;";
			
	        PreparedStatement ps = jdbcAuth.prepareStatement(sql);
	        ps.setString(1, appkey);        
	
	        ResultSet rs = jdbcAuth.executePreparedQuery(ps);
	        
	        if (rs.next()) return true;
	        
	        return false;

		} catch (SQLException e) {
		
			throw new RuntimeException("Could not determine appkey status.");
			
		} finally {
			
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
			
		}
	}
	
	
	/**
	 * returns a map with the appkey information of the not activated application ("appcustomer")
	 * and of the activated template it was created from ("appprovider")
	 */
	public static Map<String, AppKey> getAppkeyInvoiceDetails(String appkey, User user) {
		
		// This RuntimeException, like those thrown below for a missing row or template, is not an
		// SQLException, so it bypasses the catch and reaches the caller with its own message.
		if (appkey == null || user == null) throw new RuntimeException("No appkey or user provided.");
		
		JDBCConnectionJNDI jdbcAuth = null;
		
		try {
			
			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			// The customer row must be the caller's own key, not yet activated, with an enabled
			// creator; an activated key or someone else's key yields no row and the exception just
			// below.
			String sql0 = "SELECT a.activatedat, a.ownername, a.address_street, a.address_postcode, a.address_city, "
					+ "a.address_streetnumber, a.address_country, a.organisation, a.templatekey "
					+ "FROM public.appkeys a, public.users u "
					+ "WHERE a.createdby = u.id AND a.appkey = ? and a.createdby = "+user.getId()+" "
					+ "AND a.activatedat IS NULL "
					+ "AND u.enabled;";
			
	        PreparedStatement ps0 = jdbcAuth.prepareStatement(sql0);
	        ps0.setString(1, appkey);        
	
	        ResultSet rs0 = jdbcAuth.executePreparedQuery(ps0);
	        
	        // get app customer information
	        if (!rs0.next()) throw new RuntimeException("No app found for appkey " + appkey + ".");
            
	        AppKey appCustomer = new AppKey();
	        appCustomer.setOwnerName(rs0.getString("ownername"));
	        appCustomer.setAddressStreet(rs0.getString("address_street"));
	        appCustomer.setAddressStreetnumber(rs0.getString("address_streetnumber"));
	        appCustomer.setAddressPostcode(rs0.getString("address_postcode"));
	        appCustomer.setAddressCity(rs0.getString("address_city"));
	        appCustomer.setAddressCountry(rs0.getString("address_country"));
	        appCustomer.setOrganisation(rs0.getString("organisation"));
	        
	        // get app provider information from template key
	        String templateKey = rs0.getString("templatekey");
	        
	        // A null or whitespace-only template value is rejected before the second query, so "
	        // " fails here instead of simply matching no row.
	        if (templateKey == null || templateKey.trim().equals("")) {
	        	
	        	throw new RuntimeException("Invalid template key " + templateKey + ".");
	        	        	
	        }
	        
	        // The provider row needs no ownership check: the activated template of any enabled
	        // creator qualifies, and its alias is returned along with the address fields.
	        String sql1 = "SELECT a.activatedat, a.alias, a.ownername, a.address_street, a.address_postcode, a.address_city, "
					+ "a.address_streetnumber, a.address_country, a.organisation "
					+ "FROM public.appkeys a, public.users u "
					+ "WHERE a.createdby = u.id AND a.appkey = ? "
					+ "AND a.activatedat IS NOT NULL "
					+ "AND u.enabled;";
			
	        PreparedStatement ps1 = jdbcAuth.prepareStatement(sql1);
	        ps1.setString(1, templateKey);        
	
	        ResultSet rs1 = jdbcAuth.executePreparedQuery(ps1);
			
	        if (!rs1.next()) {
	        	
	        	throw new RuntimeException("The template key "+templateKey+" does not exist. Cannot determine provider app!");
	        	
	        }
	        
	        AppKey appProvider = new AppKey();
	        appProvider.setOwnerName(rs1.getString("ownername"));
	        appProvider.setAddressStreet(rs1.getString("address_street"));
	        appProvider.setAddressStreetnumber(rs1.getString("address_streetnumber"));
	        appProvider.setAddressPostcode(rs1.getString("address_postcode"));
	        appProvider.setAddressCity(rs1.getString("address_city"));
	        appProvider.setAddressCountry(rs1.getString("address_country"));
	        appProvider.setOrganisation(rs1.getString("organisation"));
	        appProvider.setAlias(rs1.getString("alias"));
	        
	        // The map always holds exactly these two keys; every failure path throws instead of
	        // returning a partial map.
	        Map<String, AppKey> invoiceAppkeys = new HashMap<>();
	        invoiceAppkeys.put("appcustomer", appCustomer);
	        invoiceAppkeys.put("appprovider", appProvider);

	        return invoiceAppkeys;
	        
		} catch (SQLException e) {
		
			e.printStackTrace();
			throw new RuntimeException("Could not determine appkey invoice details.");
			
		} finally {
			
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
			
		}
		
	}
	
	
	/**
	 * returns the appcreator id of the white label template providing the not activated sub-application with the given appkey
	 */
	public static int getAppProvider(String appKey, User user) {

		// Same preconditions as getAppkeyInvoiceDetails: the key must be the caller's own, not
		// activated, with an enabled creator, and it must carry a template.
		if (appKey == null || user == null) throw new RuntimeException("No appkey or user provided.");
		
		JDBCConnectionJNDI jdbcAuth = null;
		
		try {
			
			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			String sql = "SELECT a.createdby, a.templatekey "
					+ "FROM public.appkeys a, public.users u "
					+ "WHERE a.createdby = u.id AND a.appkey = ? AND a.createdby = "+user.getId()+" "
					+ "AND a.activatedat IS NULL "
					+ "AND u.enabled;";
			
	        PreparedStatement ps = jdbcAuth.prepareStatement(sql);
	        ps.setString(1, appKey);        
	
	        ResultSet rs = jdbcAuth.executePreparedQuery(ps);
	        
	        // Order matters: when no row exists rs.next() is false and getString is never called
	        // on an empty cursor; a row with a null templatekey fails with the same message.
	        if (!rs.next() || rs.getString("templatekey") == null) {
	        	
	        	throw new RuntimeException("Cannot determine template key for the app key " + appKey + ".");
	        		        	
	        }
	        
	        // get app provider createdby from template key
	        String templateKey = rs.getString("templatekey");
	        
	        String sql1 = "SELECT a.createdby "
					+ "FROM public.appkeys a, public.users u "
					+ "WHERE a.createdby = u.id AND a.appkey = ? "
					+ "AND a.activatedat IS NOT NULL "
					+ "AND u.enabled;";
			
	        PreparedStatement ps1 = jdbcAuth.prepareStatement(sql1);
	        ps1.setString(1, templateKey);        
	
	        ResultSet rs1 = jdbcAuth.executePreparedQuery(ps1);
			
	        if (!rs1.next()) {
	        	
	        	throw new RuntimeException("The template key "+templateKey+" does not exist. Cannot determine provider app.");
	        	
	        }
	        
	        // This is the template creator's user id, not the caller's; the join on a.createdby =
	        // u.id excludes rows whose createdby is NULL, so getInt does not fall back to 0 for
	        // that reason.
	        int appCreatorId = rs1.getInt("createdby");

	        return appCreatorId;
	        
		} catch (SQLException e) {
		
			throw new RuntimeException("Could not determine appkey invoice details.");
			
		} finally {
			
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
			
		}
		
	}
	
	
	/**
	 * Stamps activatedat with the current UTC time on the caller's own key. An already activated
	 * key raises IllegalStateException, which the SQLException handler does not catch, so it
	 * reaches the caller as is; null arguments raise ForbiddenException.
	 */
	public static void activateAppkey(String appkey, User user) throws ForbiddenException, IllegalStateException {
		
		if (appkey != null && user != null) {
		
			JDBCConnectionJNDI jdbcAuth = null;
						
			try {
					 
				// isAppkeyActivated runs on its own separate connection before the update. Because
				// the update also filters on createdby, a key owned by another user matches no row
				// and nothing changes, with no error raised.
				jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
						
				// return error if appkey is already activated
				if (isAppkeyActivated(appkey, user)) {
					throw new IllegalStateException("The provided appkey is already activated.");
				}

				// timezone('utc', now()) converts the transaction start time to UTC without a
				// zone, so the stored value does not depend on the server's time zone setting.
				String sql1 = 
						"UPDATE public.appkeys "
						+ "SET activatedat = timezone('utc'::text, now()) "
						+ "WHERE appkey = ? and createdby = "+ user.getId()+";";
				
				PreparedStatement ps1 = jdbcAuth.prepareStatement(sql1);
				ps1.setString(1, appkey);
				
				jdbcAuth.executePreparedUpdate(ps1);
				
			} catch (SQLException e) {
				
				e.printStackTrace();
				throw new RuntimeException("Error activating app.");
				
			} finally {
				
				if (jdbcAuth != null) {
					jdbcAuth.closeAll();
					jdbcAuth = null;
				}
				
			}
			
		} else {
			
			throw new ForbiddenException();
			
		}
	}
	
	
	/**
	 * Clears activatedat on the caller's own key without checking its current state: an inactive
	 * key just gets null again, a key owned by someone else matches no row, and neither case
	 * raises an error. Null arguments raise ForbiddenException.
	 */
	public static void deactivateAppkey(String appkey, User user) throws ForbiddenException, IllegalStateException {
		
		if (appkey != null && user != null) {
				
			JDBCConnectionJNDI jdbcAuth = null;
				
			try {
				
				jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
				
				String sql1 = 
						"UPDATE public.appkeys "
						+ "SET activatedat = null "
						+ "WHERE appkey = ? and createdby = "+ user.getId()+";";
				
				PreparedStatement ps1 = jdbcAuth.prepareStatement(sql1);
				ps1.setString(1, appkey);
				
				jdbcAuth.executePreparedUpdate(ps1);
				
	        } catch (SQLException e) {
		        	
	            e.printStackTrace();	
			    throw new RuntimeException("Error deactivating app.");	
	        
	        } finally {
		    	
	            if (jdbcAuth != null) {
		            jdbcAuth.closeAll();
		            jdbcAuth = null;
	            }
		        	
		    }
		} else {
			
			throw new ForbiddenException();
			
		}
	}
	
	
	/**
	 * Upserts the manifest as JSON text keyed by appkey, replacing any earlier manifest; ON
	 * CONFLICT (appkey) needs the UNIQUE appkey column from createAppManifestTable.
	 */
	public static void saveAppManifest(AppManifestConfiguration appManifestConfiguration) {
		
    	JDBCConnectionJNDI jdbcAuth = null;

    	try {
    		String appManifestTable = TableTools.getAppManifestTableName();
    		
    		jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
    		    		
    		String sql = "INSERT INTO public." + appManifestTable +" (appkey, manifest) "
    				+ "VALUES(?,?) ON CONFLICT (appkey) DO UPDATE SET manifest=EXCLUDED.manifest;";
	        
	        PreparedStatement ps = jdbcAuth.prepareStatement(sql);
	      
	        ps.setString(1, appManifestConfiguration.getAppKey());
	        ps.setString(2, JsonConverter.toJson(appManifestConfiguration.getAppManifest()));
	        
	        System.out.println(ps.toString());
	        
	        ps.execute();
	    	
    	} catch (Exception e) {
        	
            e.printStackTrace();
            throw new RuntimeException("Could not insert or update manifest.",e);
    		
    	} finally {
    		
    		if(jdbcAuth != null){
    			jdbcAuth.closeAll();
    			jdbcAuth = null;
    		}
    	
    	}
    }
	
	
	/**
	 * The manifest column is handed back as its stored JSON text, not parsed into an object. A
	 * missing row raises NotFoundException, which the catch below wraps in SQLException like any
	 * other failure.
	 */
	public static AppManifestConfiguration getAppManifestConfiguration(String appkey) throws SQLException, NotFoundException {
		
		String appManifestTable = TableTools.getAppManifestTableName();
		
		JDBCConnectionJNDI jdbcAuth = null;
		
		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			String sql = "SELECT * FROM public." + appManifestTable + " WHERE appkey = ?;";
			
            PreparedStatement ps = jdbcAuth.prepareStatement(sql);
            ps.setString(1, appkey);
            
            System.out.println(ps.toString());
            
            ResultSet rs = jdbcAuth.executePreparedQuery(ps);                
            
            if (!rs.next()) throw new NotFoundException("No manifest configuration found for appkey " + appkey + ".");
            
            AppManifestConfiguration appManifestConfiguration = new AppManifestConfiguration();
            
            appManifestConfiguration.setAppKey(appkey);
            appManifestConfiguration.setAppManifest(rs.getString("manifest"));
                        
            return appManifestConfiguration;
            
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
		
	}
	
	
	
	/**
	 * appkey is the primary key, so each app has at most one feature model, and model must not be
	 * NULL.
	 */
	public static void createAppFeatureModelsTable() throws SQLException {
		
		String appFeatureModelsTable = TableTools.getAppFeatureModelsTableName();
		JDBCConnectionJNDI jdbcAuth = null;
		
		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			if (ParentDatasetRepository.tableExists(jdbcAuth, "public", appFeatureModelsTable)) return;
			
			String sql = 
					"CREATE TABLE IF NOT EXISTS public." + appFeatureModelsTable + "(" + 
					"appkey text PRIMARY KEY,"
					+ "model text NOT NULL);";
			
				System.out.println(sql);
			jdbcAuth.execute(sql);
		
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new SQLException(e);
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
	}
	
	
	/**
	 * Parses the stored model JSON into a list of AppFeatureProperty. Every failure, whether a
	 * missing row, unparsable JSON or a database error, is reported as NotFoundException.
	 */
	public static AppFeatureModelConfiguration getAppFeatureModelConfiguration(String appkey) 
			throws NotFoundException, SQLException {
		
		String appFMTable = TableTools.getAppFeatureModelsTableName();
		JDBCConnectionJNDI jdbcAuth = null;
		AppFeatureModelConfiguration appFeatureModelConfiguration = new AppFeatureModelConfiguration();
		
		try {

			jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
			
			String sql = "SELECT * FROM public." + appFMTable + " WHERE appkey = ?;";
			
            PreparedStatement ps = jdbcAuth.prepareStatement(sql);
            ps.setString(1, appkey);
            
            System.out.println(ps.toString());
            
            ResultSet rs = jdbcAuth.executePreparedQuery(ps);                
            
            if (!rs.next()) throw new NotFoundException("No app details found for appkey " + appkey + ".");
            
            appFeatureModelConfiguration.setAppKey(appkey);
            appFeatureModelConfiguration.setModel(
            		JsonConverter.fromJsonToList(rs.getString("model"), 
            		AppFeatureProperty.class));
                        
            return appFeatureModelConfiguration;
            
		} catch (Exception e) {
		
			e.printStackTrace();
			throw new NotFoundException("No app details found for appkey " + appkey + ".");
	     
		} finally {
		    
			if (jdbcAuth != null) {
				jdbcAuth.closeAll();
				jdbcAuth = null;
			}
		
		}
		
	}
	
}
