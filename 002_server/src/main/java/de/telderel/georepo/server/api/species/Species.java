/*
 * Carries one species row between SpeciesRepository and JSON output; with NON_NULL, fields left
 * null are omitted when serialized, and the field names keep the column spellings of the species
 * table.
 */
package de.telderel.georepo.server.api.species;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Species
{
    private Integer id;

    private String nameacademic;

    private String nameen;

    private String namees;

    /**
     * Stays null rather than false when the stored flag is false or missing, as getSpecies sets it
     * only for true; insertSpecies writes null as SQL NULL.
     */
    private Boolean iucnredlist;

    private String source;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getNameacademic()
    {
        return nameacademic;
    }

    public void setNameacademic(String nameacademic)
    {
        this.nameacademic = nameacademic;
    }

    public String getNameen()
    {
        return nameen;
    }

    public void setNameen(String nameen)
    {
        this.nameen = nameen;
    }

    public String getNamees()
    {
        return namees;
    }

    public void setNamees(String namees)
    {
        this.namees = namees;
    }

    public Boolean getIucnredlist()
    {
        return iucnredlist;
    }

    public void setIucnredlist(Boolean iucnredlist)
    {
        this.iucnredlist = iucnredlist;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

}
