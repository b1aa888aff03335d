/*
 * Bundles one RuPay service's identifier, qualifier, data and issuer key with its acquirer keys,
 * in both the single legacy form and a list of indexed non-legacy entries. It is a plain holder:
 * each setter stores the given reference and each getter hands it back unchanged.
 */
package com.dorvovan.oaf.apiv3.emv;

import java.util.List;

/**
 * The entity class of a RuPay service configuration.
 */
public class RupayServiceConfigurationEntity {

    /**
     * Service ID
     */
    private byte[] serviceId;

    /**
     * Service qualifier
     */
    private byte[] serviceQualifier;

    /**
     * Service data
     */
    private byte[] serviceData;

    /**
     * PRM issuer key
     */
    private byte[] prmIssKey;

    /**
     * Legacy PRM acquirer key
     */
    private RupayPRMAcqKeyLegacyEntity prmAcqKeyLegacyEntity;

    /**
     * Non-legacy PRM acquirer keys, at most 10 are used
     */
    private List<RupayPRMAcqKeyNonLegacyEntity> prmAcqKeyNonLegacyEntities;

    /**
     * Returns the stored array itself, not a copy; the same holds for the qualifier, data and
     * issuer key getters.
     */
    public byte[] getServiceId() {
        return serviceId;
    }

    public void setServiceId(byte[] serviceId) {
        this.serviceId = serviceId;
    }

    public byte[] getServiceQualifier() {
        return serviceQualifier;
    }

    public void setServiceQualifier(byte[] serviceQualifier) {
        this.serviceQualifier = serviceQualifier;
    }

    public byte[] getServiceData() {
        return serviceData;
    }

    public void setServiceData(byte[] serviceData) {
        this.serviceData = serviceData;
    }

    public byte[] getPRMissKey() {
        return prmIssKey;
    }

    public void setPRMissKey(byte[] prmIssKey) {
        this.prmIssKey = prmIssKey;
    }

    /**
     * Null when no legacy key was set; the legacy key and the non-legacy list sit side by side,
     * and nothing here makes them exclusive.
     */
    public RupayPRMAcqKeyLegacyEntity getPrmAcqKeyLegacyEntity() {
        return prmAcqKeyLegacyEntity;
    }

    public void setPrmAcqKeyLegacyEntity(RupayPRMAcqKeyLegacyEntity prmAcqKeyLegacyEntity) {
        this.prmAcqKeyLegacyEntity = prmAcqKeyLegacyEntity;
    }

    /**
     * Returns the list as stored; the limit of 10 in the field note is not enforced by this class,
     * so a longer list is kept whole.
     */
    public List<RupayPRMAcqKeyNonLegacyEntity> getPrmAcqKeyNonLegacyEntities() {
        return prmAcqKeyNonLegacyEntities;
    }

    public void setPrmAcqKeyNonLegacyEntities(List<RupayPRMAcqKeyNonLegacyEntity> prmAcqKeyNonLegacyEntities) {
        this.prmAcqKeyNonLegacyEntities = prmAcqKeyNonLegacyEntities;
    }
}
