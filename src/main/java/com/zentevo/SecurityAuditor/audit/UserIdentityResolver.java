/*
 * Maps a username to the user-source profile, profile type, source class and roles it belongs to,
 * caching each result for 60 seconds. resolveIdentity trims and lowercases the name and returns an
 * unknown result at once for empty, "unknown" or "unauthenticated". Otherwise it serves a fresh
 * cache entry or calls lookupUser, which scans every profile's users. Failed lookups are cached as
 * unknown results too, so a missing user is not searched again until its entry expires.
 */
package com.zentevo.SecurityAuditor.audit;

import com.inductiveautomation.ignition.common.user.User;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.user.UserSourceProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class UserIdentityResolver {

  /**
   * 60,000 ms is one minute.
   */
  private static final long CACHE_TTL_MS = 60_000L;

  private final GatewayContext gatewayContext;
  private final Logger logger;
  /**
   * Keyed by the trimmed, lowercased username. Entries are replaced after expiry but never
   * removed, and two concurrent misses on the same key may both run lookupUser.
   */
  private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

  public UserIdentityResolver(GatewayContext gatewayContext, Logger logger) {
    this.gatewayContext = gatewayContext;
    this.logger = logger;
  }

  /**
   * For example, "  Bob " uses key "bob". An entry stored at t=1000 is returned while now is below
   * 61000; after that the user is looked up again.
   */
  public ResolvedUser resolveIdentity(String username) {
    String key = normalizeKey(username);
    if (key.isEmpty() || "unknown".equals(key) || "unauthenticated".equals(key)) {
      // Passes the caller's original text rather than the normalized key, so the result shows the
      // name as given.
      return ResolvedUser.unknownUser(username);
    }

    long now = System.currentTimeMillis();
    CacheEntry cached = cache.get(key);
    if (cached != null && now - cached.cachedAt < CACHE_TTL_MS) {
      return cached.identity;
    }

    ResolvedUser resolved = lookupUser(key);
    cache.put(key, new CacheEntry(resolved, now));
    return resolved;
  }

  /**
   * Walks profiles in the handler's iteration order, and the first user whose name matches
   * case-insensitively wins. Roles are sorted case-insensitively and then deduplicated by exact
   * match, so "Admin" and "admin" both remain. Any exception is logged at debug and gives an
   * unknown result carrying the normalized name.
   */
  private ResolvedUser lookupUser(String normalizedUsername) {
    try {
      Iterator<?> resources =
          gatewayContext.getUserSourceManager().getUserProfileHandler().getResources().iterator();
      while (resources.hasNext()) {
        Object resource = resources.next();
        // Profile names come from a reflective name() call. Resources without a usable name are
        // skipped.
        String profileName = resourceName(resource);
        if (profileName == null || profileName.isBlank()) {
          continue;
        }

        UserSourceProfile profile = gatewayContext.getUserSourceManager().getProfile(profileName);
        if (profile == null) {
          continue;
        }

        for (User user : profile.getUsers(false)) {
          String candidate = usernameOf(user);
          if (!normalizedUsername.equals(normalizeKey(candidate))) {
            continue;
          }

          List<String> roles = new ArrayList<>(user.getRoles());
          roles.sort(String.CASE_INSENSITIVE_ORDER);

          String profileType = profileType(profile);
          String authSource = classifySource(profileName, profileType);

          return new ResolvedUser(
              candidate,
              profileName,
              profileType,
              authSource,
              roles.stream().distinct().collect(Collectors.toList()));
        }
      }
    } catch (Exception e) {
      logger.debug("User profile lookup failed for '{}'.", normalizedUsername, e);
    }

    return ResolvedUser.unknownUser(normalizedUsername);
  }

  /**
   * Tries getTypeId, getType and getAuthType in that order and returns the first non-null value as
   * text. If none gives a value, the profile class's simple name is used.
   */
  private String profileType(UserSourceProfile profile) {
    if (profile == null) {
      return "unknown";
    }

    for (String methodName : new String[] {"getTypeId", "getType", "getAuthType"}) {
      try {
        Method method = profile.getClass().getMethod(methodName);
        Object value = method.invoke(profile);
        if (value != null) {
          return String.valueOf(value);
        }
      } catch (Exception ignored) {
      }
    }

    return profile.getClass().getSimpleName();
  }

  /**
   * The result is INTERNAL when "internal" appears in the lowercased profile name or type; every
   * other combination returns IDP. For example, profile "default" with type "AD" gives IDP.
   */
  private String classifySource(String profileName, String profileType) {
    String normalizedProfileName = profileName == null ? "" : profileName.toLowerCase(Locale.ROOT);
    String normalizedProfileType = profileType == null ? "" : profileType.toLowerCase(Locale.ROOT);

    if (normalizedProfileName.contains("internal")
        || normalizedProfileType.contains("internal")) {
      return "INTERNAL";
    }

    if (normalizedProfileName.contains("idp")
        || normalizedProfileName.contains("identity")
        || normalizedProfileType.contains("idp")
        || normalizedProfileType.contains("identity")) {
      return "IDP";
    }

    return "IDP";
  }

  private String normalizeKey(String username) {
    return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Falls back from the Username property to the user id, then to "unknown", so matching never
   * sees null.
   */
  private String usernameOf(User user) {
    String username = user.get(User.Username);
    if (username != null && !username.isBlank()) {
      return username;
    }
    if (user.getId() != null && !user.getId().isBlank()) {
      return user.getId();
    }
    return "unknown";
  }

  private String resourceName(Object resourceInfo) {
    try {
      Method nameMethod = resourceInfo.getClass().getMethod("name");
      Object value = nameMethod.invoke(resourceInfo);
      return value != null ? String.valueOf(value) : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Immutable result record. roles is never null, because a null argument becomes an empty list.
   */
  public static class ResolvedUser {
    public final String username;
    public final String profileName;
    public final String profileType;
    public final String authSource;
    public final List<String> roles;

    public ResolvedUser(
        String username,
        String profileName,
        String profileType,
        String authSource,
        List<String> roles) {
      this.username = username;
      this.profileName = profileName;
      this.profileType = profileType;
      this.authSource = authSource;
      this.roles = roles != null ? roles : List.of();
    }

    /**
     * Used for reserved names, empty input and failed lookups. authSource is UNKNOWN and every
     * other field is "unknown", except username when one was given.
     */
    public static ResolvedUser unknownUser(String username) {
      return new ResolvedUser(
          username != null ? username : "unknown",
          "unknown",
          "unknown",
          "UNKNOWN",
          List.of());
    }
  }

  private static class CacheEntry {
    final ResolvedUser identity;
    /**
     * The time the lookup began, in epoch milliseconds; the TTL is measured from here.
     */
    final long cachedAt;

    CacheEntry(ResolvedUser identity, long cachedAt) {
      this.identity = identity;
      this.cachedAt = cachedAt;
    }
  }
}
