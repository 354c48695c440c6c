/*
 * Carries one observation, or a sum over several, between ObservationsRepository and JSON output;
 * with NON_NULL, any field a query leaves unset is dropped from the serialized object.
 */
package de.telderel.georepo.server.api.observations;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Observation
{
    private Integer speciesId;

    private Integer gfid;

    /**
     * Either the amount of a single stored row or the summed amount of a group of rows, depending
     * on which query filled it.
     */
    private Integer amount;

    private String speciesName;
    
    /**
     * Holds a timestamp string, a four-digit year for yearly groups, or null for time-range
     * results.
     */
    private String observedAt;

    public Integer getSpeciesId()
    {
        return speciesId;
    }

    public void setSpeciesId(Integer speciesId)
    {
        this.speciesId = speciesId;
    }

    public Integer getGfid()
    {
        return gfid;
    }

    public void setGfid(Integer gfid)
    {
        this.gfid = gfid;
    }

    public Integer getAmount()
    {
        return amount;
    }

    public void setAmount(Integer amount)
    {
        this.amount = amount;
    }

    public String getObservedAt()
    {
        return observedAt;
    }

    public void setObservedAt(String observedAt)
    {
        this.observedAt = observedAt;
    }

    public String getSpeciesName()
    {
        return speciesName;
    }

    public void setSpeciesName(String speciesName)
    {
        this.speciesName = speciesName;
    }
}
