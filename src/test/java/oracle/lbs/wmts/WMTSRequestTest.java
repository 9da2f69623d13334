/*
 * Builds WMTS GetTile, GetCapabilities and GetFeatureInfo requests through setters and checks the
 * XML each produces by parsing it and reading the root element's attributes. GetFeatureInfo is
 * tried in the OGC form, keyed by tile matrix position and pixel, and in the other form, keyed
 * either by a bounding box with SRID or by a point. featureInfo sets the fields those three cases
 * share.
 */
package oracle.lbs.wmts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class WMTSRequestTest {

  @Test
  void buildsEachRequestForm() throws Exception {
    WMTSRequest tile = new WMTSRequest(WMTSRequest.GETTILE);
    tile.setLayer("world");
    tile.setFormat(WMTSRequest.FORMAT_PNG);
    tile.setTileMatrixSet("EPSG:3857");
    tile.setTileMatrix("4");
    tile.setTileRow(5);
    tile.setTileCol(7);
    // The PNG format constant is expected to appear in upper case as IMAGE/PNG.
    assertXml(tile.toXMLGetTileRequest(), "request=GetTile", "service=WMTS", "version=1.0.0", "layer=world",
            "format=IMAGE/PNG", "tileMatrixSet=EPSG:3857", "tileMatrix=4", "tileRow=5", "tileCol=7");

    WMTSRequest caps = new WMTSRequest(WMTSRequest.GETCAPABILITIES);
    assertXml(caps.toXMLCapabilitiesRequest(), "request=GetCapabilities", "version=1.0.0", "Encoding=KVP");
    caps.setKVPEncoding(false);
    // Turning off KVP encoding on the same object switches the Encoding attribute to RESTful.
    assertXml(caps.toXMLCapabilitiesRequest(), "Encoding=RESTful");

    WMTSRequest ogc = featureInfo(WMTSRequest.REQUEST_TYPE_OGC);
    ogc.setTileMatrixSet("EPSG:3857");
    ogc.setTileMatrix("4");
    ogc.setTileRow(5);
    ogc.setTileCol(7);
    ogc.setPixelRow(100);
    ogc.setPixelCol(200);
    // Pixel row becomes J and pixel column becomes I; child layers are joined with commas.
    assertXml(ogc.toXMLFeatureInfoRequest(), "request=GetFeatureInfo", "layer=world", "childlayer=roads,rivers",
            "infoformat=text/xml", "tileMatrix=4", "tileRow=5", "tileCol=7", "J=100", "I=200");

    WMTSRequest bbox = featureInfo(WMTSRequest.REQUEST_TYPE_MV);
    bbox.setZoomLevel(3);
    bbox.setSRID(4326);
    bbox.setBBox(new double[]{-10, 40, 5, 50});
    // With a bounding box set, x must be absent; coordinates are written as doubles, so -10
    // becomes -10.0.
    assertXml(bbox.toXMLFeatureInfoRequest(), "zoomlevel=3", "srid=4326", "bbox=-10.0,40.0,5.0,50.0", "x=");

    WMTSRequest point = featureInfo(WMTSRequest.REQUEST_TYPE_MV);
    point.setZoomLevel(3);
    point.setPixelX(2.5);
    point.setPixelY(48.5);
    // With only a point set, srid and bbox must be absent.
    assertXml(point.toXMLFeatureInfoRequest(), "zoomlevel=3", "x=2.5", "y=48.5", "srid=", "bbox=");
  }

  private static WMTSRequest featureInfo(int type) {
    WMTSRequest req = new WMTSRequest(WMTSRequest.GETFEATUREINFO);
    req.setRequestType(type);
    req.setLayer("world");
    req.setChildLayer(new String[]{"roads", "rivers"});
    req.setInfoFormat("text/xml");
    return req;
  }

  /** Parses xml and checks the root element's attributes; "name=" means the attribute is absent. */
  private static void assertXml(String xml, String... attributes) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    assertEquals("wmts_request", root.getTagName());
    for (String attribute : attributes) {
      // The split limit of 2 keeps any further equals sign in the value; "x=" yields an empty
      // expected value, which getAttribute returns for an absent attribute.
      String[] nameValue = attribute.split("=", 2);
      assertEquals(nameValue[1], root.getAttribute(nameValue[0]), xml);
    }
  }
}
