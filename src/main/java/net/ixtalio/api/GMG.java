package net.ixtalio.api;

import javax.microedition.midlet.MIDlet;

/**
 *  Get More Games
 *  Set of flags and methods that control display of a GMG link in game.
 *  The link can be disabled, or given a custom URL and label, through JAD parameters.
 *
 */
public class GMG {

    public static String GMG_CONNECTION_TEXT = "Sorry, there was a connection problem.\n\n" +
                                               "Please check your network settings or contact your service provider.";

    /**
     * The link stays hidden unless a URL property is supplied.
     */
    public static boolean DISPLAY_GET_MORE_GAMES_LINK = false;
    public static String GET_MORE_GAMES_URL = "http://www.moregames.example";
    public static String GET_MORE_GAMES_LABEL = "Play More Games";
    public static boolean IGNORE_PLATFORM_REQUEST_EXIT = false;

    public static void getJadParameters(MIDlet midlet){

      try{

          // get and process GMG URL from JAD
          String value;
          if ((value = midlet.getAppProperty("Sprite-GMG-URL")) != null){
              value = value.trim();

              System.out.println("Sprite-GMG-URL: " + value);

              // The match is exact and case-sensitive after trimming; any other value shows the
              // link and becomes its URL.
              if(value.equals("disable")){
                  DISPLAY_GET_MORE_GAMES_LINK = false;
              } else {
                  DISPLAY_GET_MORE_GAMES_LINK = true;
                  GET_MORE_GAMES_URL = value;
              }
          }

          // get and process ignore exit request from JAD
          if ((value = midlet.getAppProperty("Sprite-GMG-IgnoreExitRequest")) != null) {
              value = value.toLowerCase().trim();

              System.out.println("Sprite-GMG-IgnoreExitRequest: " + value);

              // Lowercased and trimmed, so "TRUE" also matches; any value other than true or false
              // leaves the current setting unchanged.
              if(value.equals("true")){
                  IGNORE_PLATFORM_REQUEST_EXIT = true;
              } else if(value.equals("false")){
                  IGNORE_PLATFORM_REQUEST_EXIT = false;
              }
          }

          // get and process custom GMG label from JAD
          if ((value = midlet.getAppProperty("Sprite-GMG-Label")) != null) {
              System.out.println("Sprite-GMG-Label: " + value);
              GET_MORE_GAMES_LABEL = value.trim();
          }
      } catch(Exception e){
          // An exception skips the remaining properties, but values already set are kept.
          e.printStackTrace();
      }
    }
}
