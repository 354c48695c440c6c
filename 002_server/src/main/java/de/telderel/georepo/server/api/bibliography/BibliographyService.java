package de.telderel.georepo.server.api.bibliography;

import de.telderel.commons.dto.User;
import de.telderel.georepo.server.api.comments.CommentOrLinkOrBibType;
import de.telderel.georepo.server.api.comments.CommentOrLinkService;
import de.telderel.georepo.server.repository.BibliographyRepository;
import de.telderel.georepo.server.repository.DatasetRepository;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.NotFoundException;

/**
 * Reads and writes bibliography items per layer, keeping final items and unreviewed suggestions in
 * two separate tables.
 */
public class BibliographyService {

  /**
   * Get all bibliography items of the feature specified by the given parameters.
   * 
   * @param user
   * @param workspace
   * @param layerId
   * @param gfid
   * @return
   * @throws SQLException 
   */
  public List<Bibliography> getBibliographyItems(User user, String workspace, int layerId, int gfid) throws SQLException {
    // The table is only created on the first add, so a missing table means the feature has no
    // items yet, not an error.
    boolean bibliographyTableExists = BibliographyRepository.checkBibliographyTableExists(layerId);
    if (!bibliographyTableExists) {
      System.out.println("Bibliography table does not yet exist for layer "+layerId+". No bibliography items present.");
      // Returns a fixed-size empty list, so callers cannot add to it.
      return Arrays.asList(new Bibliography[0]);
    }
    return BibliographyRepository.getFeatureBibliographyItem(user, workspace, layerId, gfid);
  }
  
  /**
   * Get all unreviewed (suggested) bibliography items of the given layer.
   * 
   * @param user
   * @param workspace
   * @param layerId
   * @return
   * @throws SQLException 
   */
  public List<Bibliography> getUnreviewedBibliographyItems(User user, String workspace, int layerId) throws SQLException {
    // Suggestions live in the diff table, so only that table's existence decides whether any can
    // be present.
    boolean bibliographyTableExists =
            BibliographyRepository.checkBibliographyDiffTableExists(layerId);
    if (!bibliographyTableExists) {
      System.out.println("Bibliography table does not yet exist for layer " + layerId
              + ". No suggested bibliography items present.");
      return Arrays.asList(new Bibliography[0]);
    }
    return BibliographyRepository.getUnreviewedBibliographyItem(user, workspace, layerId, CommentOrLinkOrBibType.BIBLIOGRAPHY);
  }

  /**
   * Add a new unreviewed bibliography item to the feature specified by the given
   * parameters. Missing bibliography and bibliography diff tables are created.
   * 
   * @param ctx
   * @param user
   * @param workspace
   * @param layerId
   * @param gfid
   * @param bibliography
   * @return
   * @throws SQLException 
   */
  public int addBibliographyItem(ServletContext ctx, User user, String workspace, int layerId, int gfid, Bibliography bibliography) throws SQLException {

    /** Check whether the related feature exists */
    if (!DatasetRepository.doesFeatureExist(layerId, gfid)) {
      // Checked before any table is created, so a request for an unknown feature leaves the
      // layer's tables as they are.
      throw new NotFoundException();
    }

    /* Check whether bibliography table exists */
    boolean bibTableExists = BibliographyRepository.checkBibliographyTableExists(layerId);
    if (!bibTableExists) {
      System.out.println("Bibliography table does not yet exist for layer "+layerId+". Creating it...");
      // Created on demand, so the first suggestion for a layer sets up its storage.
      BibliographyRepository.createBibliographyTable(layerId);
    }
    
    /* Check whether bibliographyDiff table exists */
    boolean bibDiffTableExists = BibliographyRepository.checkBibliographyDiffTableExists(layerId);
    if (!bibDiffTableExists) {
      System.out.println("Bibliography diff table does not yet exist for layer " + layerId + ". Creating it...");
      // Both tables must exist, because accepting an item later works on the pair.
      BibliographyRepository.createBibliographytDiffTable(layerId);
    }
    

    String bibliographyText = bibliography.getBibliography();
    // Validation runs after table creation, so rejected input can still leave newly created empty
    // tables behind.
    if (!CommentOrLinkService.isCommentOrLinkOrBibValid(bibliographyText,CommentOrLinkOrBibType.BIBLIOGRAPHY)) {
      throw new IllegalArgumentException("Bibliography entry contains invalid characters.");
    }

    /* create bibliography item */
    return BibliographyRepository.insertUnreviewedBibliographyItem(layerId, user.getId(), gfid, bibliographyText, null);
  }

  /** Accept a bibiliography item change.
   * 
   * @param layerId
   * @param gfid
   * @param bibId
   */
  public void acceptBibliographyItem(int layerId, int gfid, int bibId) {
    // Table names come from the layer id alone; gfid and bibId select the row inside them.
    String bibliographyTable = TableTools.getBibliographyTableName(layerId);
    String diffBibliographyTable = TableTools.getBibliographyDiffTableName(layerId);
    BibliographyRepository.acceptBibliography(bibliographyTable, diffBibliographyTable, gfid, bibId);
  }

  /**
   * Decline a bibliography item change.
   *
   * @param layerId
   * @param gfid
   * @param bibId
   */
  public void declineBibliographyItem(int layerId, int gfid, int bibId) {
    // Declining only touches the diff table; final items stay unchanged.
    String diffBibliographyTable = TableTools.getBibliographyDiffTableName(layerId);
    BibliographyRepository.declineBibliography(diffBibliographyTable, gfid, bibId);
  }

  /**
   * Delete a final bibiliography item.
   * 
   * @param layerId
   * @param gfid
   * @param bibliographyId
   */
  public void deleteBibliographyItem(int layerId, int gfid, int bibliographyId) {
    // Works on the final table only, so pending suggestions for the same feature are not affected.
    String bibliographyTable = TableTools.getBibliographyTableName(layerId);
    BibliographyRepository.deleteBibliographyItem(bibliographyTable, gfid, bibliographyId);
  }

}
