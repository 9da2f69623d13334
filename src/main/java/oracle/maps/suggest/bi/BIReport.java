package oracle.maps.suggest.bi;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.maps.suggest.util.MGUtil;

/**
 * Encapsulates a formatted business intelligence report, which is a CSV 
 * like document made of column names coupled with a list of entries (records) 
 * containing data values. While entries are added, each column is analyzed 
 * to find out what kind of values it holds (numbers, dates, booleans, money, 
 * geographic names, longitude/latitude), so that the matching process knows 
 * which columns may contain geographic names.
 */
public class BIReport {
    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");


 
    /**
     * Sized by the first entry added or by setColumnNames, whichever comes first. Every stored
     * entry has exactly this many values.
     */
    private Column[] columns = null;
    private final List<BIEntry> data = new ArrayList<BIEntry>();
    private List<String> geoTags;

    public BIReport() {
        
    }

    /**
     * Get the list of entries with their corresponding attribute values. 
     * @return list of entries with their corresponding attributes
     */
    public List<BIEntry> getData() {
        return data;
    }

    /**
     * Get the list of all data values for each column/ tag
     * @return List representing the values of each column in a table
     */
    public List<List<String>> getDataAsColumns() {
        // Relies on every stored entry having columns.length values, which analyzeEntryColumns
        // ensures. Throws NullPointerException if neither a row nor column names were ever set.
        List<List<String>> columnData = new ArrayList<List<String>>();
        for(int columnCount = 0; columnCount < columns.length; columnCount++) {
            columnData.add(new ArrayList<String>());
        }
        
        for(BIEntry entry : data) {
            List<String> values = entry.getValues();
           
            for(int valueCount = 0; valueCount < values.size(); valueCount++) {
               columnData.get(valueCount).add(values.get(valueCount));
            }
        }

        return columnData;
    }

    /**
     * Get the list of geographic tags presented in this business intelligence 
     * report.
     * @return the list of geographic tags presented in this business intelligence 
     * report.
     */
    public List<String> getGeoTags() {
        return geoTags;
    }

    /**
     * Set the list of geographic tags presented in this business intelligence 
     * report.
     * @param geoTags the list of geographic tags
     */
    public void setGeoTags(List<String> geoTags) {
        this.geoTags = geoTags;
    }

    /**
     * Process the input BIEntry object and use it to populate the internal 
     * data structures of this report
     * @param entry an BIEntry obtained from the user request
     */
    public void addData(BIEntry entry) {
        // The first row fixes the column count. Later rows with a different count are dropped.
        if (columns == null) {
            List<String> values = entry.getValues();
            columns = new Column[values.size()];
            for (int i = 0; i < values.size(); i++) {
                columns[i] = new Column();
            }
        }
 
        // Any exception drops the row and is logged at INFO. Column statistics already updated for
        // that row before the failure are kept.
        try {
            if (analyzeEntryColumns(entry)){
                data.add(entry);
            } else {
                log.fine("Skipping row: " + entry.toString());
            }
        } catch (Exception ex) {
            log.log(Level.INFO, ex.getMessage());
        }
    }

    public void allDataAdded() {
        validateLonLatColumns();
        for (Column column : columns) {
            if (column.uniqueValues.isEmpty()) {
            }
        }
    }

    /**
     * Returns the first num entries in insertion order, or all of them when there are no more than
     * num.
     */
    public BIEntry[] getRandomEntries(int num) {
        if (data.size() <= num) {
            return data.toArray(new BIEntry[data.size()]);
        }
        BIEntry[] res = new BIEntry[num];
        for (int i = 0; i < num; i++) {
            res[i] = data.get(i);
        }
        return res;
    }

    public String[] getColumnNames() {
       String[] names = null;
       if (columns!=null && columns.length > 0) {
           names = new String[columns.length];
           for (int i = 0; i < columns.length; i++) {
               names[i] = columns[i].name;
           }
       }
       return names;
    }
    
    /**
     * When columns already exist, columnNames must hold at least columns.length names. Extra names
     * are ignored.
     */
    public void setColumnNames(String[] columnNames) {
        if (columns==null){
            columns = new Column[columnNames.length];
        }
        for (int i = 0; i < columns.length; i++) {            
            Column c = columns[i];
            if (c==null){
               c = new Column();
               columns[i] = c;
            }
            c.name = columnNames[i];
        }        
    }

    /**
     * Every column index is returned, whatever its analysis flags. The array is empty when there
     * are no columns.
     */
    public int[] getPossibleGeoNameColumns() {
        int[] res = new int[0];
        if (columns!=null && columns.length > 0) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < columns.length; i++) {
                list.add(i);
            }
            res = new int[list.size()];
            for (int i=0; i<res.length; i++) res[i] = list.get(i);
        }
        return res;
    }

    /**
     * Picks the first column still flagged as geographic names whose name contains "country" in
     * any case, or -1 if there is none. Column names must be set first.
     */
    public int getPossibleCountryColumn() {
        int countryIndex = -1;
        if (columns!=null && columns.length > 0) {
            boolean countryFound = false;
            for(int columnCount = 0;columnCount < columns.length && !countryFound; columnCount++) {
               Column c = columns[columnCount];
               if(c.hasGeoNames && columns[columnCount].name.toLowerCase().contains("country")) {
                  countryIndex = columnCount;
                  countryFound = true;
               }
            }
        }
        return countryIndex;
    }

    /**
     * Same rule, for the first all-numeric column whose name contains "gnid".
     */
    public int getPossibleGeoNameIdColumn() {
        int geonameIdIndex = -1;
        if (columns!=null && columns.length > 0) {
            boolean geonameIdFound = false;
            for(int columnCount = 0;columnCount < columns.length && !geonameIdFound; columnCount++) {
               Column c = columns[columnCount];
               if (c.hasNumbers && columns[columnCount].name.toLowerCase().contains("gnid")) {
                  geonameIdIndex = columnCount;
                  geonameIdFound = true;
               }
            }
        }
        return geonameIdIndex;
    }    

    /**
     * Each flag starts true and is ANDed per value, so one contradicting value clears it for good.
     * A column holding "12" then "Lyon" ends with hasNumbers false, and hasGeoNames was already
     * cleared by "12".
     */
    private boolean analyzeEntryColumns(BIEntry entry) throws Exception{
        List<String> values = entry.getValues();

        if (values.size() != columns.length) {
            log.log(Level.FINE, "Insufficient fields in the current row. Found " + values.size() + " " +
                    "values. Columns expected: " + columns.length + ".");
            return false;
        }

        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            Column column = columns[i];
            // Blank, "null", "nil" and "nodata" in any case, and exactly "NaN", count as missing
            // and leave all flags untouched.
            if (value == null || value.trim().isEmpty() ||  value.equalsIgnoreCase("null") ||
                value.equalsIgnoreCase("nil") || value.equalsIgnoreCase("nodata") || value.equals("NaN")){
               column.nullValues++;
            } else {
                value = value.trim();
                column.uniqueValues.add(value);

                Matcher latLongMatcher = MGUtil.getLatOrLongMatcher(value);
                boolean flag = value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("NO") || value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("FALSE");
                column.hasBoolean = column.hasBoolean && flag;

                // Boolean-looking values skip the remaining checks, so a column mixing "YES" and
                // numbers keeps hasNumbers.
                if (!flag){
                   flag = MGUtil.isNumeric(value);
                   column.hasNumbers = column.hasNumbers && flag;
                   if (flag) {
                      column.hasGeoNames = false;
                      // Min and max are tracked for every numeric value, even after a non-numeric
                      // value has cleared hasNumbers.
                      double dblVal = Double.parseDouble(value);
                      if(dblVal > column.maxNumValue) {
                         column.maxNumValue = dblVal;   
                      }
                      if(dblVal < column.minNumValue) {
                          column.minNumValue = dblVal;
                      }
                   }

                   flag = latLongMatcher.matches();
                   column.hasLatOrLong = column.hasLatOrLong && flag;
                   
                   flag = value.startsWith("$");
                   column.hasMoney = column.hasMoney && flag;
                   if (flag) {
                      column.hasGeoNames = false;
                   }

                   // dates in format mm/dd/yyyy (also with '.' or '-' separators)
                   flag = value.matches("^([0]?[1-9]|[1][0-2])[./-]([0]?[1-9]|[1|2][0-9]|[3][0|1])[./-]([0-9]{4}|[0-9]{2})$");
                   // Accepts a one or two digit month and day with a two or four digit year, e.g.
                   // "3/7/2021" or "12-31-99".
                   column.hasDates = column.hasDates && flag;
                   if (flag) {
                     column.hasGeoNames = false;
                   }
               }                                                   
            }
        }
        return true;
    }

    private static class Column {

        public String name = null;
        public int nullValues = 0;

        /**
         * A flag stays true while no value seen so far contradicts it, so a column holding only
         * missing values keeps every flag true.
         */
        public boolean hasDates = true;
        public boolean hasGeoNames = true;
        public boolean hasMoney = true;

        public boolean hasBoolean = true;
        public boolean hasNumbers = true;
        public boolean hasLatOrLong = true;
        public double minNumValue = Double.MAX_VALUE;
        public double maxNumValue = -Double.MAX_VALUE;

        public boolean isLongitude = false;
        public boolean isLatitude = false;

        /**
         * Sorted, distinct, trimmed non-missing values.
         */
        public TreeSet<String> uniqueValues = new TreeSet<String>();
    }
    
    /**
     * Return the indexes of at most two columns that may be longitude and 
     * latitude, longitude first when it can be told apart.
     * @return the list of columns that may be longitude and latitude, possibly empty
     */
    public List<Integer> getLatLonColumnIndex() {
        // Runs the validation first, which also clears hasGeoNames on every numeric column within
        // ±180.
        validateLonLatColumns();
        
        int nColumns = 0;
        ArrayList<Integer> idx = new ArrayList<Integer>();
        for (int i=0; i<columns.length; i++) {
           Column col = columns[i];
           // Only all-numeric columns are candidates, as in validateLonLatColumns.
           // Columns within ±90 are appended and columns within ±180 only are put in front. With
           // latitude at index 0 ranging -33..51 and longitude at index 1 ranging -122..151, the
           // result is [1, 0]. When both fit ±90, column order is kept.
           if (!col.hasNumbers) {
              continue;
           }
           if (Double.compare(col.minNumValue, -90.0) >= 0 && Double.compare(col.maxNumValue, 90.0) <= 0) {
              //latitude
              idx.add(i);
              nColumns++;
           } else if (Double.compare(col.minNumValue, -180.0) >= 0 && Double.compare(col.maxNumValue, 180.0) <= 0) {
              //longitude don't assume format is LON/ LAT
              idx.add(0, i);
              nColumns++;
           }
           // Stops after two candidates, so later columns are not examined.
           if (nColumns == 2) {
              break;
           }
       }
        
       return idx;
   }
   /**
    * This method is used to drop wrong determination made during analyzeEntryColumns.
    * @return the indexes of the longitude and latitude columns if exactly two 
    * numeric columns fit in the longitude range, otherwise null
    */
   public int[] validateLonLatColumns() {
         int[] lonLatColumnIndexes = new int[2];
         int lonLatCounter = 0;
        
        for(int columnCounter = 0; columnCounter< columns.length; columnCounter++) {
           Column col = columns[columnCounter];
           // Only all-numeric columns are considered. Those within ±180 lose hasGeoNames, and the
           // others lose hasLatOrLong.
           if (col.hasNumbers) {
              if(Double.compare(col.minNumValue, -180.0) >= 0 && Double.compare(col.maxNumValue, 180.0) <= 0) {
                 //qualified as longlat
                 col.hasGeoNames = false;
                 // Counting continues past two so that a third candidate makes the result null.
                 if(lonLatCounter < 2) {
                    lonLatColumnIndexes[lonLatCounter++] = columnCounter;   
                 }
                 else
                    lonLatCounter++;
              } else {
                 //not qualified as longlat
                 col.hasLatOrLong = false;
              }
           } 
        }

         // With exactly two candidates, the first in column order becomes longitude and the second
         // latitude. For example, columns [name, 10..20, 45..60] give {1, 2}. Repeated calls set
         // the same flags.
         if(lonLatCounter == 2) {
            columns[lonLatColumnIndexes[0]].isLongitude = true;
            columns[lonLatColumnIndexes[0]].hasLatOrLong = true;
            columns[lonLatColumnIndexes[1]].isLatitude = true;
            columns[lonLatColumnIndexes[1]].hasLatOrLong = true;
            return lonLatColumnIndexes;
         } else
            return null;
   }
}
