/*
 * Lists the request actions, each paired with the lowercase token that MGRequest.setAction(String)
 * matches case-insensitively; UNKNOWN is what any unmatched token falls back to.
 */
package oracle.maps.suggest;

/**
 * This class contains MVSuggest actions.
 */
public enum Action {

  VALIDATELAYER("validatelayer"),
  CREATEINDEX("createindex"),
  AUTOFIX("autofix"),
  UPDATEBASEMAPS("updatebasemaps"),
  MATCH("match"),
  SUGGEST("suggest"),
  GETLAYER("getlayer"),
  PING("ping"),
  LIST("list"),
  GETLAYERCONFIG("getlayerconfig"),
  GETONTOLOGY("getontology"),
  UNKNOWN("unknown");
  private final String name;
  
  Action(String value) {
    name = value;
  }

  String getName() {
    return name;
  }
}
