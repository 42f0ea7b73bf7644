/*
 * Holds the placement, styling and localized text of one annotation, plus an image, a link, a
 * parent id and a selection flag. Offset and position are each written to JSON as a single "x,y"
 * string by Point's serializer and read back by its deserializer. Point.parse and Point.toString
 * form the round trip between the string and the two floats.
 */
package com.brisalio.autour.db;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class Annotation extends VersionedModel {
    
    public long disclosureNormal;
    public long disclosureHighlighted;
    public long backgroundNormal;
    public long backgroundHighlighted;
    public int zorder;
    
    /**
     * Because of these two annotations, offset and position appear in JSON as one string such as
     * "1.500000,2.000000", not as an object with x and y members.
     */
    @JsonDeserialize(using = Point.PointDeserializer.class)
    @JsonSerialize(using = Point.PointSerializer.class)
    public Point offset = new Point();
    @JsonDeserialize(using = Point.PointDeserializer.class)
    @JsonSerialize(using = Point.PointSerializer.class)
    public Point position = new Point();
    
    /**
     * The four text maps start empty, so a freshly built instance never holds a null map here.
     */
    public Map<String, String> text = new HashMap<>();
    public Map<String, String> title = new HashMap<>();
    public Map<String, String> subtext = new HashMap<>();
    public Map<String, String> footer = new HashMap<>();
    public String image;
    
    public String link;
    
    /**
     * The JSON key is "map", not "parent", so renaming this field does not change the wire format.
     */
    @JsonProperty("map")
    public long parent;
    
    public boolean selected;
    
    public static class Point {
        public float x;
        public float y;
        
        public Point() {
            x = 0;
            y = 0;
        }
        
        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
        
        /**
         * Coordinates are reset to 0 before parsing, so bad input falls back toward the origin.
         * For example, "3.5,2" gives (3.5, 2); "3.5" has one component and gives (0, 0); "1,b"
         * sets x to 1, then fails on y and gives (1, 0).
         */
        public void parse(String pointString) {
            x = 0;
            y = 0;
            
            String[] components = pointString.split(",");
            if (components.length == 2) {
                try {
                    x = Float.parseFloat(components[0]);
                    y = Float.parseFloat(components[1]);
                } catch (NumberFormatException e) {}
            }
        }
        
        @Override
        public String toString() {
            // Locale.US forces a dot decimal separator, so the comma split in parse still sees
            // exactly two parts. %f prints six decimals, so (1.5, 2) becomes "1.500000,2.000000".
            return String.format(Locale.US, "%f,%f", x, y);
        }
        
        public static class PointDeserializer extends JsonDeserializer<Point> {
            @Override
            public Point deserialize(JsonParser jp, DeserializationContext ctx)
                    throws IOException, JsonProcessingException {
                return deserialize(jp, ctx, new Point());
            }
            
            /**
             * Fills the given Point from the current token's text; the two-argument overload above
             * passes a new Point here.
             */
            @Override
            public Point deserialize(JsonParser jp,
                    DeserializationContext ctxt, Point point) throws IOException,
                    JsonProcessingException {
                point.parse(jp.getText());
                return point;
            }
        }
        
        public static class PointSerializer extends JsonSerializer<Point> {
            @Override
            public void serialize(Point value, JsonGenerator jgen,
                    SerializerProvider provider) throws IOException,
                    JsonProcessingException {
                jgen.writeString(value.toString());
            }
        }
    }
}
