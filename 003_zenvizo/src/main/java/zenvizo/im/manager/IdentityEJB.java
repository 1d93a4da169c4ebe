package zenvizo.im.manager;

/**
 * The identity manager's bean. The tools only use it to find where the classes of
 * zenvizo.im.manager are loaded from (WebsvcsSrv, when lib/zenvizo-jim.jar is absent).
 */
public class IdentityEJB {
}
