/*
 * Holds a device name and URL pair, and checks through the shared DotcomConfig whether that
 * device's version begins with 8.
 */
package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;

public class RedirectInfo
{
    String device;
    String url;
    
    public RedirectInfo(String device, String url)
    {
        this.device = device;
        this.url = url;
    }
    
    public String getDevice()
    {
        return device;
    }

    public String getUrl()
    {
        return url;
    }
    
    public boolean isV8()
    {
        try
        {
            // A null at any step of this lookup chain is caught below and reported as false.
            return DotcomConfig.getConfig().getDevice(device).getVersionParts()[0] == 8;
        }
        catch (NullPointerException e)
        {
            return false;
        }
    }
}
