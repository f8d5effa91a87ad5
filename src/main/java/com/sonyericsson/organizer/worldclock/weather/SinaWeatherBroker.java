/*
 * Fetches weather for a world-clock city from the Sina server and turns its XML reply into a
 * WeatherSet, overriding the AccuWeather broker it extends. getWeatherData maps the city id to the
 * server's city name through CityIdToSinaCityName, builds the query URL and hands it to parseXml,
 * which runs a SAX parse with a WeatherSetHandler. The handler keeps a stack of the open elements
 * it cares about and fills the current condition and one forecast entry from their text. It maps
 * condition words to the int codes declared here through ConditionToIdSingleton. Location search
 * and search by coordinates both return null.
 */
package com.sonyericsson.organizer.worldclock.weather;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.util.Log;

import com.sonyericsson.organizer.R;
import com.velnenor.accuweather.AccuWeatherBroker;
import com.velnenor.accuweather.CurrentCondition;
import com.velnenor.accuweather.DataNotFoundException;
import com.velnenor.accuweather.ForecastCondition;
import com.velnenor.accuweather.WeatherLocation;
import com.velnenor.accuweather.WeatherSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class SinaWeatherBroker.
 */
public class SinaWeatherBroker extends AccuWeatherBroker {
    public static final int UNIT_FORMAT_IMPERIAL = 0;

    public static final int UNIT_FORMAT_METRIC = 1;

    /**
     * Condition codes returned by ConditionToIdSingleton.getConditionId and stored as the weather
     * type; several condition strings share a code, and unknown strings give -1 instead.
     */
    public static final int QING = 0;

    public static final int DUOYUN = 1;

    public static final int YIN = 2;

    public static final int ZHENYU = 3;

    public static final int LEIZHENYU = 4;

    public static final int YUJIAXUE = 5;

    public static final int XIAOYU = 6;

    public static final int ZHONGYU = 7;

    public static final int DAYU = 8;

    public static final int BAOYU = 9;

    public static final int TEDABAOYU = 10;

    public static final int XIAOXUE = 11;

    public static final int ZHONGXUE = 12;

    public static final int DAXUE = 13;

    public static final int BAOXUE = 14;

    public static final int WU = 15;

    public static final int NONGWU = 16;

    public static final int DONGYU = 17;

    public static final int BINGBAO = 18;

    public static final int SHACHENBAO = 19;

    public static final int FUCHEN = 20;

    public static final int YANGSHA = 21;

    public static final int QIANGSHACHENBAO = 22;

    public static final int MAI = 23;

    public static final int YAN = 24;

    /**
     * Passed along with the query URL to openStreamHook when getWeatherData calls parseXml.
     */
    private static final int CONNECTION_TIMEOUT = 20 * 60;

    private static final String URL_HOST = "http://3g.sina.com.cn/interface/f/weather/api.php";

    private static final String TAG = "SinaWeatherBroker";

    protected static final boolean DEBUG = false;

    /**
     * Maps a few world-clock city ids to the spelling the Sina server expects; any id not in the
     * table is sent unchanged.
     */
    public static final class CityIdToSinaCityName {
        private HashMap<String, String> mCityStringIdToSinaCityName = null;

        protected CityIdToSinaCityName() {
            mCityStringIdToSinaCityName = new HashMap<String, String>();
            mCityStringIdToSinaCityName.put("hong_kong", "hongkong");
            mCityStringIdToSinaCityName.put("n_djamena", "ndjamena");
            mCityStringIdToSinaCityName.put("port_au_prince", "taizigang");
            mCityStringIdToSinaCityName.put("phnom_penh", "jinbian");
            mCityStringIdToSinaCityName.put("kuala_lumpur", "jilongpo");
            mCityStringIdToSinaCityName.put("berne", "bern");
            mCityStringIdToSinaCityName.put("almaty", "alamutu");
            mCityStringIdToSinaCityName.put("roma", "luoma");
            mCityStringIdToSinaCityName.put("ashgabat", "ashenhabade");
            mCityStringIdToSinaCityName.put("tehran", "deheilan");
            mCityStringIdToSinaCityName.put("baghdad", "bageda");
            mCityStringIdToSinaCityName.put("mumbai", "mengmai");
            mCityStringIdToSinaCityName.put("port_louis", "luyigang");
            mCityStringIdToSinaCityName.put("tirana", "delana");
            mCityStringIdToSinaCityName.put("al_kuwayt", "keweite");
            mCityStringIdToSinaCityName.put("al_manamah", "mainamai");
            mCityStringIdToSinaCityName.put("washington_dc", "washington");
            mCityStringIdToSinaCityName.put("godthabsfjord", "getehuobu");
            mCityStringIdToSinaCityName.put("ekaterinburg", "yekajielinbao");
            mCityStringIdToSinaCityName.put("new_delhi", "xindeli");
            mCityStringIdToSinaCityName.put("port_of_spain", "xibanyagang");
            mCityStringIdToSinaCityName.put("lilongwe", "lilonggui");
            mCityStringIdToSinaCityName.put("kolkata", "jiaergeda");
            mCityStringIdToSinaCityName.put("basseterre", "basiteer");
            mCityStringIdToSinaCityName.put("porto_novo", "boduonuofu");
            mCityStringIdToSinaCityName.put("panama_city", "bokasideertuoluo");
            mCityStringIdToSinaCityName.put("addis_ababa", "yadisiyabeiba");
            mCityStringIdToSinaCityName.put("new_york", "niuyue");
        }

        /**
         * Lazy holder: the table is built once, on the first call, and the JVM's class
         * initialisation makes that thread-safe.
         */
        public static CityIdToSinaCityName getInstance() {
            return InstanceHolder.INSTANCE;
        }

        /**
         * Example: "roma" gives "luoma", while an id absent from the table, such as "london",
         * comes back as it is. A null id also comes back as null, since HashMap accepts a null
         * key.
         */
        public String getCityName(String orignialCityName) {
            String cityName = mCityStringIdToSinaCityName.get(orignialCityName);
            return cityName != null ? cityName : orignialCityName;
        }

        private static class InstanceHolder {
            private static final CityIdToSinaCityName INSTANCE = new CityIdToSinaCityName();
        }
    }

    /**
     * Checks whether the city is not listed among the cities unsupported in China.
     *
     * @param context
     *            the context
     * @param cityId
     *            the city id
     * @return true, support
     */
    public static boolean isTheCitySupportedInChina(Context context, String cityId) {
        String[] unsupportedCitiesInChina = context.getResources().
                getStringArray(R.array.worldclock_china_unsupported_cities);

        // i is declared outside the loop so its final value can be tested: a match stops the loop
        // with i below the array length, so the result is true only when no entry equals cityId.
        // An empty array or a null cityId gives true.
        int i = 0;
        for (; i < unsupportedCitiesInChina.length; i++) {
            if (unsupportedCitiesInChina[i].equals(cityId)) {
                break;
            }
        }
        return i >= unsupportedCitiesInChina.length;
    }

    /**
     * Location search is not supported by the Sina server; always returns null.
     */
    @Override
    public List<WeatherLocation> getLocations(Resources res, String query,
            boolean locationFromDeviceSearch) throws DataNotFoundException {
        return null;
    }

    /**
     * We don't support the search by Location
     */
    @Override
    public WeatherSet getWeatherData(Resources res, Location location) throws DataNotFoundException {
        return null;
    }

    /**
     * Retrieves the weather data from the Sina server using the city name mapped
     * from the given city id.
     */
    @Override
    public WeatherSet getWeatherData(Resources res, String locationID)
            throws DataNotFoundException {
        WeatherSetHandler handler = new WeatherSetHandler();

        // Example: id "hong_kong" is mapped to "hongkong", giving a query that ends in
        // "?word=hongkong&day=1".
        String cityName = SinaWeatherBroker.CityIdToSinaCityName.getInstance().getCityName(locationID);
        StringBuilder urlBuilder = new StringBuilder(URL_HOST);
        urlBuilder.append("?word=").append(cityName);
        urlBuilder.append("&day=").append(1);
        String queryUrl = urlBuilder.toString();

        // parseXml reports no failure to this method. After a RuntimeException during parsing the
        // handler holds an empty WeatherSet; after other failures it holds whatever was parsed
        // before the error.
        parseXml(queryUrl, handler, CONNECTION_TIMEOUT);
        return handler.getWeatherSet();
    }

    /**
     * it judges whether weather data is valid
     */
    @Override
    public boolean isWeatherDataInitialized(WeatherSet weatherSet) {
        // The data counts as initialised only when there is a first forecast entry and a current
        // condition. An empty forecast list makes get(0) throw, and so does a null weatherSet;
        // either exception is caught, so the result stays false.
        boolean isWeatherDataInitialized = false;
        try {
            List<ForecastCondition> forecastCondition = weatherSet.getWeatherForecastConditions();
            if (forecastCondition.get(0) != null && weatherSet.getWeatherCurrentCondition() != null) {
                isWeatherDataInitialized = true;
            }
        } catch (Exception e) {
        }
        return isWeatherDataInitialized;
    }

    /**
     * Builds a namespace-aware SAX reader, feeds it the stream that openStreamHook returns for
     * queryUrl and timeout, and always closes that stream in finally. Checked failures are only
     * logged, so the handler keeps the data it had collected when the failure came.
     */
    protected void parseXml(String queryUrl, DefaultHandler handler, int timeout) {
        InputStream is = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler matches local names, which a parser fills in only with namespaces on:
            // Android's parser has them on, others must be asked.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(handler);
            // External entities are never loaded
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            is = openStreamHook(queryUrl, timeout);
            xmlReader.parse(new InputSource(is));
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.getMessage());
        } catch (SAXException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (RuntimeException e) {
            // A missing or bad field ends the parse; what was read so far is dropped, so that the
            // city keeps the weather it had.
            Log.e(TAG, String.valueOf(e));
            if (handler instanceof WeatherSetHandler) {
                ((WeatherSetHandler) handler).mWeatherSet = new WeatherSet();
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Handle XML within SAXParse the xml and create arrays of string
     * representing the Itemset
     */
    public static class WeatherSetHandler extends DefaultHandler {

        private static final String TAG_CONDITION_DAYTIME = "status1";

        private static final String TAG_HIGH_TEMPERATURE = "temperature1";

        private static final String TAG_LOW_TEMPERATURE = "temperature2";

        /**
         * Replaced with a fresh WeatherSet by parseXml when a RuntimeException ends a parse, which
         * is why the outer class reaches into this private field.
         */
        private WeatherSet mWeatherSet = null;

        /**
         * Stack of the open elements that isInterestedElements accepts. Only those are pushed in
         * startElement and popped in endElement, so the last element is the innermost of them
         * still open.
         */
        private Vector<String> mTags = null;

        public WeatherSetHandler() {
            super();
            mWeatherSet = new WeatherSet();
            mTags = new Vector<String>();
        }

        private boolean isInterestedElements(String element) {
            return TAG_CONDITION_DAYTIME.equals(element) || TAG_HIGH_TEMPERATURE.equals(element)
                    || TAG_LOW_TEMPERATURE.equals(element);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Scans the chunk from its end and stops at the first non-whitespace character, so
            // nonSpaceCount is only ever 0 or 1. Whitespace-only text, such as indentation between
            // elements, is ignored.
            int nonSpaceCount = 0;
            for (int i = length - 1; i >= 0; i--) {
                if (!Character.isWhitespace(ch[start + i])) {
                    nonSpaceCount = 1;
                    break;
                }
            }
            if (nonSpaceCount != 0) {
                // Text is acted on only while an interested element is open, and it is credited to
                // the innermost one, even if it sits inside some other child of that element.
                if (mTags.size() != 0) {
                    String tag = mTags.lastElement();
                    // The server's element order is relied on: temperature1 writes to the current
                    // condition that status1 creates, and temperature2 fills the forecast entry
                    // that temperature1 adds.
                    if (TAG_CONDITION_DAYTIME.equals(tag)) {
                        mWeatherSet.setWeatherCurrentCondition(new CurrentCondition());
                        // The whole untrimmed chunk is looked up, so condition text with
                        // surrounding spaces, or a condition not in the table, gives -1.
                        int flag = ConditionToIdSingleton.getInstance().getConditionId(new String(ch,
                                start, length));
                        mWeatherSet.getWeatherCurrentCondition().setWeatherType(flag);
                    } else if (TAG_HIGH_TEMPERATURE.equals(tag)) {
                        // Example: text "25" adds one forecast entry whose day and night highs are
                        // both 25 and sets the current temperature to 25. Text that is not an
                        // integer makes parseInt throw NumberFormatException, which parseXml
                        // catches as a RuntimeException.
                        mWeatherSet.getWeatherForecastConditions().add(new ForecastCondition());
                        mWeatherSet.getLastWeatherForecastCondition().getDaytime()
                                .setHighTemperature(Integer.parseInt(new String(ch, start, length)));
                        mWeatherSet.getLastWeatherForecastCondition().getNighttime()
                                .setHighTemperature(Integer.parseInt(new String(ch, start, length)));
                        // Sina gives no current temperature: the day's high stands for it.
                        mWeatherSet.getWeatherCurrentCondition()
                                .setTemperature(Integer.parseInt(new String(ch, start, length)));
                    } else if (TAG_LOW_TEMPERATURE.equals(tag)) {
                        // The low temperature goes to the same last forecast entry for both day
                        // and night, so each temperature1/temperature2 pair yields one forecast
                        // day.
                        mWeatherSet.getLastWeatherForecastCondition().getDaytime()
                                .setLowTemperature(Integer.parseInt(new String(ch, start, length)));
                        mWeatherSet.getLastWeatherForecastCondition().getNighttime()
                                .setLowTemperature(Integer.parseInt(new String(ch, start, length)));
                    }
                }
            }
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            // Pops only interested elements, mirroring startElement, so the stack stays balanced
            // for well-formed XML.
            if (isInterestedElements(localName)) {
                mTags.removeElementAt(mTags.size() - 1);
            }
        }

        public WeatherSet getWeatherSet() {
            return mWeatherSet;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attrs)
                throws SAXException {
            if (isInterestedElements(localName)) {
                mTags.addElement(localName);
            }
        }

        /**
         * Maps the condition words of the server's status text to the condition codes of the outer
         * class. Several words share a code; for example, two different words map to NONGWU and
         * two to DONGYU.
         */
        public static final class ConditionToIdSingleton {

            private HashMap<String, Integer> mConditionStringToId = null;

            private ConditionToIdSingleton() {
                mConditionStringToId = new HashMap<String, Integer>();
                mConditionStringToId.put("晴", QING);
                mConditionStringToId.put("多云", DUOYUN);
                mConditionStringToId.put("阴", YIN);
                mConditionStringToId.put("阵雨", ZHENYU);
                mConditionStringToId.put("雷阵雨", LEIZHENYU);
                mConditionStringToId.put("雷阵雨伴有冰雹", LEIZHENYU);
                mConditionStringToId.put("雷阵雨并伴有冰雹", LEIZHENYU);
                mConditionStringToId.put("雨夹雪", YUJIAXUE);
                mConditionStringToId.put("小雨", XIAOYU);
                mConditionStringToId.put("中雨", ZHONGYU);
                mConditionStringToId.put("大雨", DAYU);
                mConditionStringToId.put("暴雨", BAOYU);
                mConditionStringToId.put("大暴雨", BAOYU);
                mConditionStringToId.put("特大暴雨", TEDABAOYU);
                mConditionStringToId.put("小到中雨", XIAOYU);
                mConditionStringToId.put("中到大雨", ZHONGYU);
                mConditionStringToId.put("大到暴雨", BAOYU);
                mConditionStringToId.put("阵雪", XIAOXUE);
                mConditionStringToId.put("小雪", XIAOXUE);
                mConditionStringToId.put("中雪", ZHONGXUE);
                mConditionStringToId.put("大雪", DAXUE);
                mConditionStringToId.put("小到中雪", XIAOXUE);
                mConditionStringToId.put("中到大雪", ZHONGXUE);
                mConditionStringToId.put("大到暴雪", DAXUE);
                mConditionStringToId.put("暴雪", BAOXUE);
                mConditionStringToId.put("雾", WU);
                mConditionStringToId.put("暴雾", NONGWU);
                mConditionStringToId.put("浓雾", NONGWU);
                mConditionStringToId.put("冻雨", DONGYU);
                mConditionStringToId.put("冰雨", DONGYU);
                mConditionStringToId.put("冰雹", BINGBAO);
                mConditionStringToId.put("沙尘暴", SHACHENBAO);
                mConditionStringToId.put("浮尘", FUCHEN);
                mConditionStringToId.put("扬沙", YANGSHA);
                mConditionStringToId.put("强沙尘暴", QIANGSHACHENBAO);
                mConditionStringToId.put("霾", MAI);
                mConditionStringToId.put("烟", YAN);
            }

            public static ConditionToIdSingleton getInstance() {
                return InstanceHolder.INSTANCE;
            }

            /**
             * Returns -1 for any text not in the table, including null.
             */
            public int getConditionId(String condition) {

                Integer keyValue = mConditionStringToId.get(condition);
                return keyValue == null ? -1 : keyValue.intValue();
            }

            private static class InstanceHolder {
                private static final ConditionToIdSingleton INSTANCE = new ConditionToIdSingleton();
            }
        }
    }
}
