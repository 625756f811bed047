/*
 * Picks names at random, weighted by the numbers in a JSON object, and never returns the same name
 * twice. The constructor fills a pool with copies of each positive-weight name in proportion to
 * its share of the total weight. Each next call draws one entry and removes every copy of that
 * name.
 */
package galnofen.android.core.mediation;

import java.util.ArrayList;
import java.util.Random;

import galnofen.android.GalnofenException;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegacySelector implements Selector{

    private static Logger log = new Logger(LegacySelector.class);
    private ArrayList<String> pool = new ArrayList<String>();
    private int maxSize = 20;

    public LegacySelector(JSONObject weights) throws GalnofenException {
    	JSONArray keys = weights.names();
    	if (keys == null) {
    	    throw new GalnofenException("empty selection");
    	}
        double sum = 0;
        for(int i=0;i<keys.length();i++){
        	sum += weights.optDouble(keys.optString(i), 0); 
        }
        for(int i=0;i<keys.length();i++){
            String name = keys.optString(i);
            double d = weights.optDouble(name);
            if(!Double.isNaN(d) && d > 0) {
            	// With weights a=3 and b=1, the sum is 4. So a gets n=(int)(0.75*20)=15 and b gets
            	// n=(int)(0.25*20)=5. The j<=n loop adds n+1 copies, 16 and 6, so every positive
            	// weight gets at least one.
            	int n = (int)((d/sum)*maxSize);
            	for(int j=0;j<=n;j++)
            		pool.add(name);
            }
        }
    }
    @Override
    public String next() {
        String name;
        if(pool.size() == 0){
            name = null;
        }else{
            int index = new Random(System.nanoTime()).nextInt(pool.size());
            name = pool.get(index);
            final String s = name;
            // drop every entry of the picked name so it is not selected again
            pool.removeAll(new ArrayList<String>(1){{add(s);}});
        }
        return name;
    }
}
