package edu.stanford.peer.ustorit;

/**
 * <p>ResourceInfo provides information about a particular resource.</p>
 * 
 *
 */

class ResourceInfo
{

    private boolean isLocker;
    private int resourceID;
    private int parentID;
    
    ResourceInfo(int lockerID)
    {
        isLocker = true;
        resourceID = lockerID;
    }
    
    ResourceInfo(int fileID, int lockerID)
    {
        isLocker = false;
        resourceID = fileID;
        parentID = lockerID;
    }
    
    /**
     * Is the resource a locker?
     * @return true if it is a locker, false otherwise
     */
    
    public boolean isLocker()
    {
        return isLocker;
    }
    
    /**
     * Get the resource ID
     * @return the id of the resource
     */
    
    public int getResourceID()
    {
        return resourceID;
    }
    
    /**
     * Gets the ID of the Locker that contains this resource
     * @return int representing the ID of the containing Locker
     */
    
    public int getParentID()
    {
        return parentID;
    }
    
}
