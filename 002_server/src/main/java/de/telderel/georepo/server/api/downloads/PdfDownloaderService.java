/*
 * Builds a PDF for a single feature from the app's configuration and the feature's stored values.
 * The app's feature model lists which properties become info boxes, and the layer configuration
 * supplies their display labels. Each printable model entry becomes a box with a title, a
 * description and an attribute table. The boxes are rendered through per-layer HTML templates and
 * concatenated into one substitution value. The finished substitution map must be set on the
 * generator before generatePdf runs, and the generator is returned so the caller can read the file
 * path.
 */
package de.telderel.georepo.server.api.downloads;

import de.telderel.georepo.server.appconfig.AppFeatureModelConfiguration;
import de.telderel.georepo.server.appconfig.AppFeatureProperty;
import de.telderel.georepo.server.appconfig.AppLayerConfiguration;
import de.telderel.georepo.server.appconfig.AppLayersConfiguration;
import de.telderel.georepo.server.appconfig.GeorepoConfigLayerProperties;
import de.telderel.georepo.server.repository.AppSettingsRepository;
import de.telderel.georepo.server.repository.DatasetRepository;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

public class PdfDownloaderService {
  
  
  /**
   * Throws NotFoundException when the layer configuration, the feature, or any referenced property
   * is missing, so one bad entry aborts the whole PDF.
   */
  public RecordDownloadGenerator createFeaturePdf(ServletContext ctx, String appkey, String dataWorkspace, String layerName, int gfid, List<String> spaceList ) throws ForbiddenException, IllegalStateException, SQLException {
    List<PdfInfoBox> pdfInfoBoxList = new ArrayList<>();
    

    AppFeatureModelConfiguration afmc = AppSettingsRepository.getAppFeatureModelConfiguration(appkey);
    AppLayersConfiguration alc = AppSettingsRepository.getAppLayersConfiguration(appkey);
    List<AppLayerConfiguration> alcl = alc.getAppLayerConfigurations();
    // Layer configuration ids join workspace and layer name with a hyphen, e.g. workspace "ws" and
    // layer "roads" match id "ws-roads".
    Optional<AppLayerConfiguration> layerConfigOpt = alcl.stream().filter(layer -> layer.getId().equals(dataWorkspace+"-"+layerName) ).findFirst();
    if(!layerConfigOpt.isPresent()) {
      throw new NotFoundException();
    }
    AppLayerConfiguration layerConfig = layerConfigOpt.get();
    List<GeorepoConfigLayerProperties> layerProperties = layerConfig.getProperties();
    int layerId = DatasetRepository.getLayerId(dataWorkspace, layerName);
    Map<String, String> featureValues = DatasetRepository.getFeatureValues(dataWorkspace, layerId, gfid);
    
    // A null value map means the gfid has no row in this layer, reported as not found rather than
    // producing an empty PDF.
    if(featureValues==null) {
      throw new NotFoundException("No feature with gfid="+gfid+" exists.");
    }
    
    for(AppFeatureProperty afp : afmc.getModel()) {
      
      // Entries not marked printable produce no box at all.
      if(!afp.isPrintable()) {
        continue;
      }
      
      PdfInfoBox infoBox = new PdfInfoBox();
      
      String boxNameProp = afp.getPropertyTitle();
      GeorepoConfigLayerProperties boxProperty = getLayerPropertyByName(layerProperties, boxNameProp);
      
      String boxName = "";
      //check whether the property exists
      if(boxProperty!=null) {
        // The box title is the property's label, not its internal name, and this label is what
        // spaceList entries are matched against later.
        boxName = boxProperty.getLabel();
        infoBox.setTitle(boxName);
      }else {
        throw new NotFoundException("layer property "+boxNameProp+" does not exist.");
      }
      
      //set description
      String paragraph = afp.getPropertyParagraph();
      if(paragraph!=null && !paragraph.isEmpty() ) {
        // The paragraph setting names a feature column whose value becomes the description; if the
        // feature lacks that column, the description is null.
        infoBox.setDescription(featureValues.get(afp.getPropertyParagraph()));
      }else {
        infoBox.setDescription("");
      }
      
      
      //set table
      List<PdfInfoBoxAttribute> attributeList = new ArrayList<>();
      List<String> pTable = afp.getPropertiesTable();
      if(pTable!=null) {
        for(String attribute : afp.getPropertiesTable()) {
          PdfInfoBoxAttribute infoBoxAttribute = new PdfInfoBoxAttribute();
          System.out.println("getting property by name for "+attribute);
          GeorepoConfigLayerProperties attributeProperty = getLayerPropertyByName(layerProperties, attribute);
          //check whether the property exists
          if(attributeProperty!=null) {
            System.out.println("property: "+attributeProperty.getName());
            infoBoxAttribute.setKey(attributeProperty.getLabel());
            String value = featureValues.get(attribute);
            // Missing attribute values become empty strings, so the template shows a blank cell
            // instead of null.
            infoBoxAttribute.setValue(value!=null?value:"");
            attributeList.add(infoBoxAttribute);
          }else {
            throw new NotFoundException("layer property "+attribute+" does not exist.");
          }        
        }
      }
      
      infoBox.setAttributeList(attributeList);
      
      //set extra space. This is applied if the name of the infobox is present in spaceList
      if (spaceList != null) {
          for(String key : spaceList) {
            // Entries are trimmed before comparing, so the list "Notes, Sources" still matches a
            // box labelled "Sources"; the match is exact and case-sensitive.
            if(key.trim().equals(boxName)) {
              infoBox.setExtraSpace(true);
            }
          }
      }
      pdfInfoBoxList.add(infoBox);
    }
    
    RecordDownloadGenerator generator = new RecordDownloadGenerator(ctx);
    String downloadDir = generator.getDownloadDir(appkey);
    Map<String, String> substitutionMap = new HashMap<>();
    // The name property's value fills the featureName placeholder in the outer template.
    String featureName = featureValues.get(layerConfig.getNameProperty());
    substitutionMap.put("featureName", featureName);

    
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The timestamp is always rendered in UTC with the suffix " UTC", independent of the server's
    // time zone.
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date date = new Date();
    String printDate = dateFormat.format(date)+" UTC";
    substitutionMap.put("printDate", printDate);
    
    
    
    String boxContent = "";

    // Rendering is two-level: each attribute is rendered with the attribute template and the
    // results are concatenated, then that string fills boxAttributeContent in the box template.
    for (PdfInfoBox box : pdfInfoBoxList) {
      Map<String, String> boxSubstitutionMap = new HashMap<>();
      boxSubstitutionMap.put("boxTitle", box.getTitle());
      boxSubstitutionMap.put("boxDescription", box.getDescription());

      String boxAttributeContent = "";

      for (PdfInfoBoxAttribute boxAttribute : box.getAttributeList()) {
        Map<String, String> attributeSubstitutionMap = new HashMap<>();
        attributeSubstitutionMap.put("boxEntryName", boxAttribute.getKey());
        attributeSubstitutionMap.put("boxEntryValue", boxAttribute.getValue());
        // Template files are chosen by layer name, so every layer that offers downloads needs its
        // own download-<layer>-box-attribute-template.html and box template in the app's download
        // directory.
        String boxAttributeDownloadTemplatePath = downloadDir + "/download-"+layerName+"-box-attribute-template.html";
        boxAttributeContent += generator.createSubstitutedHtml(boxAttributeDownloadTemplatePath, attributeSubstitutionMap);
        
      }
      
      boxSubstitutionMap.put("boxAttributeContent", boxAttributeContent);
      String boxDownloadTemplatePath = downloadDir + "/download-"+layerName+"-box-template.html";
      boxContent += generator.createSubstitutedHtml(boxDownloadTemplatePath, boxSubstitutionMap);
      // A requested extra space appends an empty bordered block after the box, leaving room for
      // handwritten notes.
      if (box.hasExtraSpace()) {
        boxContent += "<div style=\"margin: auto; border:1px solid grey; border-radius: 5px;\"><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/></div>";
      }

    }
    substitutionMap.put("boxContent", boxContent);

    
    generator.setSubstitutionMap(substitutionMap);
    // The gfid is passed as a string and identifies this feature's PDF together with appkey and
    // layer name.
    generator.generatePdf(appkey, layerName, ""+gfid);
    
    return generator;
  }
  
  /**
   * Performs a linear search by exact property name and returns the first match, or null when none
   * exists; callers turn null into NotFoundException.
   */
  private GeorepoConfigLayerProperties getLayerPropertyByName(List<GeorepoConfigLayerProperties> layerProperties, String name) {
    Optional<GeorepoConfigLayerProperties> propertyOpt = layerProperties.stream().filter(item -> item.getName().equals(name)).findFirst();
    if(propertyOpt.isPresent()) {
      return propertyOpt.get();
    }
    return null;
  }
  
}
