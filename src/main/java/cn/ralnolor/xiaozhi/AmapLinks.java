/*
 * Turns an action, destination and travel mode into an androidamap URI string for the map app. The
 * mode is checked first, so even a plain open fails on an unknown mode.
 */
package cn.ralnolor.xiaozhi;

import java.net.URLEncoder;

final class AmapLinks {
    static final String PACKAGE="com.autonavi.minimap";
    static String open(String action,String destination,String mode)
      throws Exception {
        if(!mode.matches("driving|walking|cycling|transit"))
          throw new IllegalArgumentException(
            "请选择驾车、步行、骑行或公交");
        String source="sourceApplication="+
          URLEncoder.encode("语麦","UTF-8");
        if("open".equals(action))
          return "androidamap://rootmap?"+source;
        if(destination.trim().isEmpty())
          throw new IllegalArgumentException("请先说明目的地");
        String query=URLEncoder.encode(destination.trim(),"UTF-8");
        // Only driving navigation uses keyword navigation. Walking, cycling and transit navigation
        // fall through to the place search used by search and route.
        if("navigate".equals(action)&&"driving".equals(mode))
          return "androidamap://keywordNavi?"+source+"&keyword="+
            query+"&style=0";
        if(action.matches("search|route|navigate"))
          return "androidamap://poi?"+source+"&keywords="+query+"&dev=0";
        throw new IllegalArgumentException("不支持的高德操作");
    }
}
