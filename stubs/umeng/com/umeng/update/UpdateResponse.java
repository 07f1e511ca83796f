// Stand-in for the Umeng update SDK, which no registry here serves: there is never an update.
package com.umeng.update;

/**
 * Has no fields, unlike Umeng's, which carries the new version's details.
 */
public class UpdateResponse {
}
