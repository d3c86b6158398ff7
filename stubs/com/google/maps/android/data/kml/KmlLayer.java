// Stand-in for KmlLayer of android-maps-utils (not served): reads the KML and keeps it; draws nothing on the map.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class KmlLayer {

    private final GoogleMap map;
    private boolean layerOnMap;

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        // Like the library, the stream is parsed here, so a file that is not XML fails at once.
        try (InputStream in = stream) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only checks the document; placemarks are not rendered by this stand-in.
            }
        }
    }

    public void addLayerToMap() {
        layerOnMap = true;
    }
}
