/*
 * Holds the build's version details as one constant JSON object text, with fields for numeric
 * parts, semantic-version strings, branch, commit and commits since the version source.
 */
package com.briridor;

public final class VersionInfo
{
    /**
     * Concatenated string literals make this a compile-time constant; callers must parse it as
     * JSON to read any single field such as Major or SemVer.
     */
    public final static String VERSION_DATA =
"{  " +
"\"Major\":3," +
"  \"Minor\":14," +
"  \"Patch\":0," +
"  \"PreReleaseTag\":\"\"," +
"  \"PreReleaseTagWithDash\":\"\"," +
"  \"PreReleaseLabel\":\"\"," +
"  \"PreReleaseNumber\":\"\"," +
"  \"BuildMetaData\":\"\"," +
"  \"BuildMetaDataPadded\":\"\"," +
"  \"FullBuildMetaData\":\"Branch.master.Sha.d2a4f1695bbef182ea35d73e5580e70ffa022a2e\"," +
"  \"MajorMinorPatch\":\"3.14.0\"," +
"  \"SemVer\":\"3.14.0\"," +
"  \"LegacySemVer\":\"3.14.0\"," +
"  \"LegacySemVerPadded\":\"3.14.0\"," +
"  \"AssemblySemVer\":\"3.14.0.0\"," +
"  \"FullSemVer\":\"3.14.0\"," +
"  \"InformationalVersion\":\"3.14.0+Branch.master.Sha.d2a4f1695bbef182ea35d73e5580e70ffa022a2e\"," +
"  \"BranchName\":\"master\"," +
"  \"Sha\":\"d2a4f1695bbef182ea35d73e5580e70ffa022a2e\"," +
"  \"NuGetVersionV2\":\"3.14.0\"," +
"  \"NuGetVersion\":\"3.14.0\"," +
"  \"CommitsSinceVersionSource\":0," +
"  \"CommitsSinceVersionSourcePadded\":\"0000\"," +
"  \"CommitDate\":\"2018-06-27\"" +
"}";

}
