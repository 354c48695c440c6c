package de.telderel.georepo.server.dto;

/**
 * The Class DiffDataset.
 */
public class DiffDataset {

	/** The gfid. */
	private Integer gfid;

	/** The grpfid. */
	private Integer grpfid;

	/** The grpstatus. */
	private String grpstatus;

	/**
	 * Gets the gfid.
	 *
	 * @return the gfid
	 */
	public Integer getGfid() {
		// Integer rather than int, so an id that was never set reads as null instead of 0.
		return gfid;
	}

	/**
	 * Sets the gfid.
	 *
	 * @param gfid the new gfid
	 */
	public void setGfid(Integer gfid) {
		this.gfid = gfid;
	}

	/**
	 * Gets the grpfid.
	 *
	 * @return the grpfid
	 */
	public Integer getGrpfid() {
		return grpfid;
	}

	/**
	 * Sets the grpfid.
	 *
	 * @param grpfid the new grpfid
	 */
	public void setGrpfid(Integer grpfid) {
		this.grpfid = grpfid;
	}

	/**
	 * Gets the grpstatus.
	 *
	 * @return the grpstatus
	 */
	public String getGrpstatus() {
		return grpstatus;
	}

	/**
	 * Sets the grpstatus.
	 *
	 * @param grpstatus the new grpstatus
	 */
	public void setGrpstatus(String grpstatus) {
		this.grpstatus = grpstatus;
	}

}
