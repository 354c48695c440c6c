/*
 * Reads, suggests, accepts, declines and deletes comments, weblinks and bibliography entries
 * attached to one feature (gfid) of a layer. Each layer uses two tables: one for reviewed entries
 * and a diff table for suggestions awaiting review. All three kinds share these tables and are
 * told apart by a CommentOrLinkOrBibType argument. New entries always enter the diff table through
 * addCommentOrWeblinkOrBibliography, which creates both tables on first use. Accepting hands both
 * table names to the repository, while the read methods return an empty list until the table they
 * need exists.
 */
package de.telderel.georepo.server.api.comments;

import de.telderel.commons.dto.User;
import de.telderel.georepo.server.repository.CommentOrWeblinkOrBibliographyRepository;
import de.telderel.georepo.server.repository.DatasetRepository;
import de.telderel.georepo.server.tools.TableTools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.NotFoundException;

public class CommentOrLinkOrBibService {

    /**
     * Reads the reviewed comments of one feature. When the layer's comments table has not been
     * created yet, no entry can exist, so a fixed-size empty list is returned without querying.
     */
    public List<Weblink> getComments(User user, String workspace, int layerId, int gfid) throws SQLException {
        boolean commentsTableExists = CommentOrWeblinkOrBibliographyRepository.checkCommentsTableExists(layerId);
        if (!commentsTableExists) {
            System.out.println("Comments table does not yet exist for layer " + layerId + ". No comments present.");
            return Arrays.asList();
        }
        List<Weblink> comments = CommentOrWeblinkOrBibliographyRepository.getFeatureCommentsOrWeblinksOrBibliography(user, workspace,
                layerId, gfid, CommentOrLinkOrBibType.COMMENT);
        return comments;
    }

    /**
     * Unlike the feature readers, this takes no gfid and checks the diff table, returning the
     * pending suggestions of the whole layer.
     */
    public List<Weblink> getUnreviewedComments(User user, String workspace, int layerId) throws SQLException {
        boolean commentsTableExists = CommentOrWeblinkOrBibliographyRepository.checkCommentsDiffTableExists(layerId);
        if (!commentsTableExists) {
            System.out.println("Comments table does not yet exist for layer " + layerId + ". No comments present.");
            return Arrays.asList();
        }
        List<Weblink> comments = CommentOrWeblinkOrBibliographyRepository.getUnreviewedCommentsOrWeblinksOrBibliography(user, workspace,
                layerId, CommentOrLinkOrBibType.COMMENT);
        return comments;
    }

    public List<Weblink> getWeblinks(User user, String workspace, int layerId, int gfid) throws SQLException {
        // This checks the same comments table as getComments, since weblinks are stored there and
        // selected by the WEBLINK type.
        boolean weblinksTableExists = CommentOrWeblinkOrBibliographyRepository.checkCommentsTableExists(layerId);
        if (!weblinksTableExists) {
            System.out.println("Weblinks table does not yet exist for layer " + layerId + ". No weblinks present.");
            return Arrays.asList();
        }
        List<Weblink> weblinks = CommentOrWeblinkOrBibliographyRepository.getFeatureCommentsOrWeblinksOrBibliography(user, workspace,
                layerId, gfid, CommentOrLinkOrBibType.WEBLINK);
        return weblinks;
    }

    public List<Weblink> getUnreviewedWeblinks(User user, String workspace, int layerId) throws SQLException {
        // This uses the same diff-table check and layer-wide result as getUnreviewedComments,
        // filtered by WEBLINK.
        boolean commentsTableExists = CommentOrWeblinkOrBibliographyRepository.checkCommentsDiffTableExists(layerId);
        if (!commentsTableExists) {
            System.out.println("Weblinks table does not yet exist for layer " + layerId + ". No suggested weblinks present.");
            return Arrays.asList();
        }
        List<Weblink> weblinks = CommentOrWeblinkOrBibliographyRepository.getUnreviewedCommentsOrWeblinksOrBibliography(user, workspace,
                layerId, CommentOrLinkOrBibType.WEBLINK);
        return weblinks;
    }

    public List<Bibliography> getBibliographyItems(User user, String workspace, int layerId, int gfid) throws SQLException {
        boolean bibliographyTableExists = CommentOrWeblinkOrBibliographyRepository.checkCommentsTableExists(layerId);
        if (!bibliographyTableExists) {
            System.out.println("Bibliography table does not yet exist for layer " + layerId + ". No bibliography items present.");
            return Arrays.asList();
        }
        // The repository returns Weblink objects for bibliography rows too, and each one is
        // converted to a Bibliography whose text comes from the link field.
        List<Weblink> weblinks = CommentOrWeblinkOrBibliographyRepository.getFeatureCommentsOrWeblinksOrBibliography(user, workspace,
                layerId, gfid, CommentOrLinkOrBibType.BIBLIOGRAPHY);
        List<Bibliography> bibs = new ArrayList<>();
        for (Weblink weblink : weblinks) {
            Bibliography bib = new Bibliography();
            // Only these seven values are carried over; a Weblink's description is not copied, so
            // it never appears on a Bibliography.
            bib.setBibliography(weblink.getLink());
            bib.setItemCount(weblink.getItemCount());
            bib.setGfid(weblink.getGfid());
            bib.setId(weblink.getId());
            bib.setCreator(weblink.getCreator());
            bib.setCreatedat(weblink.getCreatedat());
            bib.setCreatormail(weblink.getCreatormail());
            bibs.add(bib);
        }
        return bibs;
    }

    public List<Bibliography> getUnreviewedBibliographyItems(User user, String workspace, int layerId) throws SQLException {
        boolean bibliographyTableExists = CommentOrWeblinkOrBibliographyRepository.checkCommentsDiffTableExists(layerId);
        if (!bibliographyTableExists) {
            System.out.println("Bibliography table does not yet exist for layer " + layerId + ". No suggested bibliography items present.");
            return Arrays.asList();
        }
        // This applies the same conversion as getBibliographyItems to the layer's pending
        // bibliography suggestions.
        List<Weblink> weblinks = CommentOrWeblinkOrBibliographyRepository.getUnreviewedCommentsOrWeblinksOrBibliography(user, workspace,
                layerId, CommentOrLinkOrBibType.BIBLIOGRAPHY);
        List<Bibliography> bibs = new ArrayList<>();
        for (Weblink weblink : weblinks) {
            Bibliography bib = new Bibliography();
            bib.setBibliography(weblink.getLink());
            bib.setItemCount(weblink.getItemCount());
            bib.setGfid(weblink.getGfid());
            bib.setId(weblink.getId());
            bib.setCreator(weblink.getCreator());
            bib.setCreatedat(weblink.getCreatedat());
            bib.setCreatormail(weblink.getCreatormail());
            bibs.add(bib);
        }
        return bibs;
    }

    public int addCommentOrWeblinkOrBibliography(ServletContext ctx, User user, String workspace, int layerId,
            int gfid, CommentOrWeblinkOrBib commentOrWeblinkOrBib, CommentOrLinkOrBibType commentOrLinkOrBibType) throws SQLException {
        // Checking the feature first turns an unknown gfid into a JAX-RS NotFoundException (404)
        // before any table is created.
        if (!DatasetRepository.doesFeatureExist(layerId, gfid)) {
            throw new NotFoundException();
        }
        // Tables are created lazily here and nowhere else in this class, which is why the read
        // methods must tolerate a missing table. Both checks run before validation, so even a
        // rejected entry leaves the tables in place.
        boolean commentTableExists = CommentOrWeblinkOrBibliographyRepository.checkCommentsTableExists(layerId);
        if (!commentTableExists) {
            System.out.println("Comment table does not yet exist for layer " + layerId + ". Creating it...");
            CommentOrWeblinkOrBibliographyRepository.createCommentsTable(layerId);
        }
        boolean commentDiffTableExists = CommentOrWeblinkOrBibliographyRepository.checkCommentsDiffTableExists(layerId);
        if (!commentDiffTableExists) {
            System.out.println("Comment diff table does not yet exist for layer " + layerId + ". Creating it...");
            CommentOrWeblinkOrBibliographyRepository.createCommentDiffTable(layerId);
        }
        // The object's class must match the type. For example, COMMENT together with a Weblink
        // object throws ClassCastException. BIBLIOGRAPHY reads getBibliography, COMMENT reads
        // getComment, and any other type reads getLink.
        String text = (commentOrLinkOrBibType == CommentOrLinkOrBibType.BIBLIOGRAPHY) ? ((Bibliography) commentOrWeblinkOrBib).getBibliography() : ((commentOrLinkOrBibType == CommentOrLinkOrBibType.COMMENT) ? ((Comment) commentOrWeblinkOrBib).getComment() : ((Weblink) commentOrWeblinkOrBib).getLink());
        // A null text fails with NullPointerException inside the validation, because that step
        // lower-cases the text.
        if (!isCommentOrLinkOrBibValid(text, commentOrLinkOrBibType)) {
            throw new IllegalArgumentException("Comment or weblink or bibliography entry contains invalid characters.");
        }
        // Only weblinks carry a description; for comments and bibliography entries, null is passed
        // on.
        String description = (commentOrLinkOrBibType == CommentOrLinkOrBibType.WEBLINK) ? ((Weblink) commentOrWeblinkOrBib).getDescription() : null;
        // Entries always start unreviewed, and the returned id belongs to the new diff-table row,
        // not to a reviewed entry.
        int diffId = CommentOrWeblinkOrBibliographyRepository.insertUnreviewedCommentOrWeblinkOrBibliography(layerId, user.getId(), gfid, text, commentOrLinkOrBibType, description);
        return diffId;
    }
    
    public void acceptCommentOrWeblink(int layerId, int gfid, int commentId) {
        String commentsTable = TableTools.getCommentTableName(layerId);
        String diffCommentsTable = TableTools.getCommentDiffTableName(layerId);
        // This passes null as the type, while acceptBibliographyItem passes BIBLIOGRAPHY, so
        // comments and weblinks share this path and only bibliography rows are marked for the
        // repository.
        CommentOrWeblinkOrBibliographyRepository.acceptCommentOrWeblinkOrBibliography(commentsTable, diffCommentsTable, gfid, commentId, null);
    }
    
    public void acceptBibliographyItem(int layerId, int gfid, int bibId) {
        String commentsTable = TableTools.getCommentTableName(layerId);
        String diffCommentsTable = TableTools.getCommentDiffTableName(layerId);
        CommentOrWeblinkOrBibliographyRepository.acceptCommentOrWeblinkOrBibliography(commentsTable, diffCommentsTable, gfid, bibId, CommentOrLinkOrBibType.BIBLIOGRAPHY);
    }
    
    public void declineCommentOrWeblinkOrBib(int layerId, int gfid, int commentId) {
        String diffCommentsTable = TableTools.getCommentDiffTableName(layerId);
        // Only the diff table's name is passed on, so declining targets pending suggestions and
        // not reviewed entries.
        CommentOrWeblinkOrBibliographyRepository.declineCommentOrWeblinkOrBibliography(diffCommentsTable, gfid, commentId);
    }
    
    /**
     * Returns false when the lower-cased text contains "<", "script" or "iframe", and true
     * otherwise. For example, "Old map <1900>" fails on "<", and "IFrame" fails once it is lowered
     * to "iframe".
     */
    private boolean isCommentOrLinkOrBibValid(String commentOrLink, CommentOrLinkOrBibType commentOrLinkType) {
        boolean isValid = true;
        String lowerCaseText = commentOrLink.toLowerCase();
        // This is a substring match on the whole text in any case. A word like "description"
        // contains "script" and is rejected, and so are "Script" and "JavaScript:".
        if (lowerCaseText.contains("<") || lowerCaseText.contains("script") || lowerCaseText.contains("iframe")) { // prevent code injection
            isValid = false;
        }
        return isValid;
    }
    
    public void deleteCommentOrWeblinkOrBib(int layerId, int gfid, int commentOrWeblinkId) {
        String commentsTable = TableTools.getCommentTableName(layerId);
        // Only the reviewed table's name is passed on, so this targets accepted entries rather
        // than pending suggestions in the diff table.
        CommentOrWeblinkOrBibliographyRepository.deleteCommentOrWeblinkOrBibliography(commentsTable, gfid, commentOrWeblinkId);
    }
    
}
