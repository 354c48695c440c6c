/*
 * Builds an HTML POST form for creating a layer from a remote CSV file and returns it as a buffer
 * for the caller to embed in a page.
 */
package de.telderel.georepo.server.ui;

public class ImportUI {
    
    @Deprecated
    public static StringBuffer getLayerCreateForm(String importUrl) {
        StringBuffer s = new StringBuffer();
        s.append("</br>"
                    + "<p>"
                        + "<b>CREATE new layer</b>"
                    + "</p>");
                
        // importUrl goes into a single-quoted attribute as given, so it must not itself contain a
        // single quote.
        s.append("<form action='"+importUrl+"' method='post'>");
        // Each input's name is the request parameter the importUrl handler receives.
        s.append("<br>New layer name: <input type=\"text\" name=\"layertitle\"></input>");
        s.append("<br>Remote file url: <input type=\"text\" name=\"remotecsvurl\"></input>");
        s.append("<br>CSV delimiter: <input type=\"text\" name=\"csvdelimiter\"></input>");
        s.append("<br>Column types: <input type=\"text\" name=\"columntypes\"></input>");
        s.append("<br>Decimal separator: <input type=\"text\" name=\"decimalsep\"></input>");
        s.append("<br>Thousands separator: <input type=\"text\" name=\"thousandssep\"></input>");
        s.append("<br>Name of longitude column: <input type=\"text\" name=\"lonname\"></input>");
        s.append("<br>Name of latitude column: <input type=\"text\" name=\"latname\"></input>");
        // Free text; the label tells the user to type "true".
        s.append("<br>File is APPROVED? (\"true\"): <input type=\"text\" name=\"approved\"></input>");
        // The browser sends both filter fields even when left empty.
        s.append("<br>(Optional) Keep only rows where column: <input type=\"text\" name=\"keepRowColumnName\"></input>\nequals value: <input type=\"text\" name=\"keepRowColumnValue\"></input>");
        s.append("</br>");
        // A button inside a form with no type attribute submits that form.
        s.append("[<button>CREATE LAYER</button>]");
        s.append("</form>");
        
        return s;
    }
}
