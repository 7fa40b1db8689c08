package oracle.dbtools.raptor.utils;

//property class unmarshalled from the json highlight configuration.
public class ValueComparator {
    public String type;
    public String test;
    public String color;
    
    /**
     * Null fields read as an empty string, so the comparisons never meet null here.
     */
    String getType(){
        return (type!=null?type:"");
    }
    String getColor(){
        return (this.color!=null?this.color:"");
    }
    String getTest(){
        return (test!=null?test:"");
    }
}
