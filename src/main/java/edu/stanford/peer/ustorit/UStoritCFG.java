package edu.stanford.peer.ustorit;

/**
 * Server configuration settings.
 */
public class UStoritCFG {
    
    // db set up; host, name, username and password
    static String DB_HOST=null;//The server hosting this database
    static String DB_NAME=null;//The name of this database
    static String DB_USER_NAME=null;//The name of the user 
    static String DB_USER_PASSWD=null;//The password of this user
    
    // root directory where files will be stored
   static String UST_ROOT_DIR=null;
   
   // Administrative email address
   static String UST_ADMIN_EMAIL=null;
    

}
