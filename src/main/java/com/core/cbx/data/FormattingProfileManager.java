package com.core.cbx.data;

import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class FormattingProfileManager {
  // cache names
  private static final String CACHE_KEY_FORMAT_PROFILE = "formatProfile";
  private static final String CACHE_KEY_FORMAT_FIELD = "formatField";

  // indicator of if it is initiated
  private boolean initiated = false;

  /**
   * Singleton pattern holder class.
   */
  static class SingletonManager {
    /**
     * Created when the holder class is first loaded, so the single instance is built lazily once
     * getInstance is called.
     */
    static FormattingProfileManager instance = new FormattingProfileManager();
  }

  /**
   * Constructor.
   */
  private FormattingProfileManager() {
    // does nothing
  }

  /**
   * This is the only method which should be called to get instance.
   *
   * @return The instance of this class
   */
  public static FormattingProfileManager getInstance() {
    return FormattingProfileManager.SingletonManager.instance;
  }

  /**
   * initialization: load all profiles and cache it.
   * 
   * @throws DataException If failed.
   */
  public void init() throws DataException {
    // A second call does nothing, so profiles saved later reach the cache only through
    // putFormattingProfileIntoCache.
    if (this.initiated) {
      return;
    }
    Criterion c = new Criterion("FormatProfile");
    List<DynamicEntity> formatProfiles = DynamicEntityModel.findEntities(c, true);
    for (DynamicEntity formatProfile : formatProfiles) {
      putFormattingProfileIntoCache(formatProfile);
    }
    // Set only after every profile is cached; if loading throws, the flag stays false and lookups
    // keep failing until init succeeds.
    this.initiated = true;
  }

  /**
   * get formattingProfile based on field definition.
   *
   * @param domainId The domain id
   * @param fieldDef The field.
   * @return The DynamicEntity
   * @throws DataException If failed.
   */
  public DynamicEntity getFormattingProfile(String domainId, FieldDefinition fieldDef)
      throws DataException {
    // Lookups fail until init has run, instead of silently returning no profile.
    if (!this.initiated) {
      throw new DataException("000001", "formatting profile manager is not initiated!");
    }
    DynamicEntity formattingProfile = null;
    if (fieldDef == null) {
      return formattingProfile;
    }
    GenericCacheManager cacheManager = GenericCacheManager.getInstance();

    // get profile name from based on entity/field
    String formatFieldCacheKey = this.getFormatFieldCacheKey(domainId, fieldDef.getEntityName(),
        fieldDef.getEntityVersion(), fieldDef.getFieldId());
    String profileKey = (String) cacheManager.get(CACHE_KEY_FORMAT_FIELD, formatFieldCacheKey);
    // A field-specific mapping in the domain wins; it holds the profile key, not the profile
    // itself.
    if (StringUtils.isNotBlank(profileKey)) {
      // found: get it from cache
      formattingProfile = (DynamicEntity) cacheManager.get(CACHE_KEY_FORMAT_PROFILE, profileKey);
    } else {
      // profile name to use field type
      profileKey = this.getProfileCacheKey(domainId, fieldDef.getFieldType());
      // With no field mapping, the field type is used as the profile name within the domain.
      formattingProfile = (DynamicEntity) cacheManager.get(CACHE_KEY_FORMAT_PROFILE, profileKey);
    }
    // still can not find the format profile, use the "/"
    if (formattingProfile == null) {
      // The root-domain fallback is also by field type, so a field mapping in "/" is never
      // consulted for another domain.
      profileKey = this.getProfileCacheKey("/", fieldDef.getFieldType());
      formattingProfile =
          (DynamicEntity) GenericCacheManager.getInstance().get(CACHE_KEY_FORMAT_PROFILE, profileKey);
    }
    return formattingProfile;
  }

  /**
   * get formattingProfile based on entity name/ field id.
   *
   * @param domainId The domain id
   * @param entityName The entity name
   * @param fieldId The field id
   * @return The DynamicEntity
   * @throws DataException If failed.
   */
  public DynamicEntity getFormattingProfile(String domainId, String entityName, String fieldId)
      throws DataException {

    FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(entityName,
        EntityDefManager.getLatestEntityVersion(entityName), fieldId);
    return this.getFormattingProfile(domainId, fieldDef);
  }

  /**
   * put FormattingProfile into cache.
   * 
   * @throws DataException If failed.
   */
  public void putFormattingProfileIntoCache(DynamicEntity profile) throws DataException {
    if (profile == null) {
      return;
    }
    // The profile key is built from domain and profile name, the same form getFormattingProfile
    // builds from domain and field type.
    String key = this.getProfileCacheKey(profile.getString("domainId"),
        profile.getString("profileName"));
    GenericCacheManager.getInstance().put(CACHE_KEY_FORMAT_PROFILE, key, profile);

    Collection<DynamicEntity> formatFields =
        profile.getEntityCollection("formatFields");
    if (CollectionUtils.isNotEmpty(formatFields)) {
      for (DynamicEntity formatField : formatFields) {
        String formatFieldCacheKey =
            this.getFormatFieldCacheKey(profile.getString("domainId"),
                formatField.getString("applyEntityName"),
                formatField.getString("applyEntityVersion"),
                formatField.getString("fieldId"));
        // Each format field maps to the profile key, not the profile; a later profile naming the
        // same field overwrites the mapping.
        GenericCacheManager.getInstance().put(CACHE_KEY_FORMAT_FIELD, formatFieldCacheKey, key);
      }
    }
  }

  /**
   * Get the key of formattingProfile.
   *
   * @param domainId The domain id
   * @param profileName The profile name
   * @return The profile key
   * @throws DataException If failed.
   */
  private String getProfileCacheKey(String domainId, String profileName) throws DataException {
    return GenericCacheManager.getInstance().generateCacheKey(domainId, profileName);
  }

  /**
   * Get the key of formatField.
   *
   * @param domainId The domain id
   * @param entityName The entity name
   * @param entityVersion The entity version
   * @param fieldId The field id
   * @return The format field key
   * @throws DataException If failed.
   */
  private String getFormatFieldCacheKey(String domainId, String entityName, String entityVersion,
      String fieldId) throws DataException {
    return GenericCacheManager.getInstance().generateCacheKey(domainId, entityName, entityVersion,
        fieldId);
  }

}
