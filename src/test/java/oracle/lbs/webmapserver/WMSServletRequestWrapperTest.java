/*
 * Checks that WMSServletRequestWrapper copies parameters out of a wrapped request and merges in
 * added ones, reading them back through each parameter accessor. The wrapped request is a proxy
 * that answers only getParameterNames and getParameter.
 */
package oracle.lbs.webmapserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class WMSServletRequestWrapperTest {

  @Test
  void readsBackCopiedAndAddedParameters() {
    Map<String, String> params = Map.of("REQUEST", "GetMap", "LAYERS", "roads");
    // Every other servlet method returns null, so the wrapper must serve these reads from names
    // and single values alone.
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
              case "getParameterNames" -> Collections.enumeration(params.keySet());
              case "getParameter" -> params.get(args[0]);
              default -> null;
            });
    WMSServletRequestWrapper wrapper = new WMSServletRequestWrapper(request);
    wrapper.addParameter("FORMAT", "image/png");

    assertEquals("GetMap", wrapper.getParameter("REQUEST"));
    assertEquals("image/png", wrapper.getParameter("FORMAT"));
    // A single copied value comes back as a one-element array.
    assertArrayEquals(new String[]{"roads"}, wrapper.getParameterValues("LAYERS"));
    assertArrayEquals(new String[]{"image/png"}, wrapper.getParameterValues("FORMAT"));
    // Names are compared as a set because the enumeration order is not fixed.
    assertEquals(Set.of("REQUEST", "LAYERS", "FORMAT"), new HashSet<Object>(Collections.list(wrapper.getParameterNames())));
    assertEquals(Map.of("REQUEST", "GetMap", "LAYERS", "roads", "FORMAT", "image/png"), wrapper.getParameterMap());
  }
}
