package edu.stanford.peer.ustorit.exception;

/**
 * Class used as type within an AccessException
 */
public final class AccessType {
    
    public static AccessType WRITE = new AccessType("Write");
    public static AccessType READ = new AccessType("Read");
    public static AccessType UPLOAD = new AccessType("Upload");
    public static AccessType DELETE = new AccessType("Delete");
    public static AccessType INSERT = new AccessType("Insert");
    String name ;
    
    /**
     * Creates a new instance of Type 
     */
    private  AccessType(String n) {
        name=n;
    }

    /**
     * Returns the String representation for this object
     * @return a string representation for this object
     */
    public String toString()
    {
        return name;
    }
    
}
