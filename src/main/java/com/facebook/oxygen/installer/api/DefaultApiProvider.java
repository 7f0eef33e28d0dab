/*
 * Routes named calls from permitted callers to installer operations: staging APK files, installing
 * or deleting packages, changing package state and process priority, and reading or writing
 * installer switches. handleCall checks the method name against the configured set, replaces
 * missing extras with an empty Bundle, and dispatches by name. Any failure is reported and comes
 * back as an error result rather than an exception. Staging works in steps:
 * acquire_apk_staging_uri hands out a URI ending in a numeric staging id, the caller writes the
 * file through handleOpenFile on that URI, and install, install_legacy or cancel_apk_staging_uri
 * later pass the same URI back under "apk_staging_uri". onInitialize must run before any call,
 * because it builds the URI matcher and fetches the components every handler uses.
 */
package com.facebook.oxygen.installer.api;

import android.annotation.TargetApi;
import android.content.IntentSender;
import android.content.UriMatcher;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.facebook.oxygen.installer.contract.StagingUris;
import com.facebook.oxygen.installer.contract.InstallerResults;
import com.facebook.oxygen.installer.crashhandler.CrashRedirectActivity;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.core.ComponentStateHelper;
import com.facebook.oxygen.installer.core.FeatureFlags;
import com.facebook.oxygen.installer.core.InstallationManager;
import com.facebook.oxygen.installer.core.InstallerComponents;
import com.facebook.oxygen.installer.logging.LoggerSetup;
import com.facebook.oxygen.installer.reporting.CrashReporter;
import com.facebook.oxygen.installer.trust.SignatureSpec;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Dispatches supported installer API method calls to their handlers.
 */
public abstract class DefaultApiProvider extends BaseApiProvider {

    /**
     * Equal to the scope and used only as the prefix of crash-report keys, as in "scope:install".
     */
    private final String providerName;
    /**
     * Allow-list consulted before dispatch. A name in the switch but not in this set is rejected,
     * and a name in this set but not in the switch falls to the default case; both give the same
     * unsupported result.
     */
    private final ImmutableSet<String> supportedMethods;

    /**
     * Set in onInitialize from installerCore and null before it; every staging, install and delete
     * call goes through it with the caller's info.
     */
    private InstallationManager installerManager;
    private InstallerComponents installerCore;
    /**
     * Recognises staging URIs of this provider's authority; built in onInitialize, so
     * getStagingIdFromUri fails before initialisation.
     */
    private UriMatcher uriMatcher;

    public DefaultApiProvider(
        String scope,
        String authority,
        String permission,
        ImmutableMultimap permittedCallers,
        final Set<String> supportedMethods) {
        super(
            scope,
            authority,
            Optional.of(permission),
            permittedCallers);
        providerName = scope;
        this.supportedMethods = ImmutableSet.copyOf(supportedMethods);
    }

    /**
     * Gets a fresh id from installerManager and appends it as the last path segment of the staging
     * base URI, so id 42 yields the base URI plus "/42". That shape matches the "/#" pattern
     * registered in onInitialize, which lets later calls parse the id back.
     */
    private Bundle acquireApkStagingUri(final CallerInfo callerInfo, final Bundle params)
        throws IOException {
        final long stagingId = installerManager.acquireStagingId(callerInfo);
        final Uri stagingUri = StagingUris.buildStagingUri(getAuthorityUri()).buildUpon()
            .appendPath(Long.toString(stagingId))
            .build();

        final Bundle responseData = new Bundle();
        responseData.putString("apk_staging_uri", stagingUri.toString());
        return responseData;
    }

    /**
     * Reports the rejection but never throws; the caller gets a Bundle carrying an
     * IllegalArgumentException as its error.
     */
    private Bundle createUnsupportedResponse(final String methodName) {
        final IllegalArgumentException unsupportedException =
            new IllegalArgumentException(methodName + " not supported.");
        CrashReporter.report(
            "DefaultApiProvider_METHOD_UNSUPPORTED",
            providerName + ":" + methodName,
            unsupportedException);
        final Bundle responseData = new Bundle();
        InstallerResults.putException(responseData, unsupportedException);
        return responseData;
    }

    /**
     * The id comes from the URI the caller got from acquire_apk_staging_uri; an empty Bundle means
     * the cancel went through.
     */
    private Bundle cancelApkStaging(final CallerInfo callerInfo, final Bundle params)
        throws IOException {
        final long stagingId = getStagingIdFromBundle(params);
        installerManager.deleteStagingFile(callerInfo, stagingId);
        return new Bundle();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bundle install(final CallerInfo callerInfo, final Bundle params) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(
                "Unsupported Android version: " + Build.VERSION.SDK_INT);
        } else {
            final long stagingId = getStagingIdFromBundle(params);
            // The callback is required because the outcome of the session is sent to it; the
            // returned session id only marks its start.
            final IntentSender completionCallback =
                params.getParcelable("completion_callback");
            if (completionCallback == null) {
                throw new IllegalArgumentException("Completion callback is missing.");
            }

            // Stays unsigned when the key is absent or maps to null bytes; only a non-null array
            // becomes an ozone signature.
            SignatureSpec signature = SignatureSpec.ofNone();
            if (params.containsKey("ozone_signature")) {
                final byte[] signatureBytes = params.getByteArray("ozone_signature");
                if (signatureBytes != null) {
                    signature = SignatureSpec.ofOzone(signatureBytes);
                }
            }

            // Absent mode defaults to a full install; the value goes unchanged to
            // SessionParamsFactory.
            final int installMode =
                params.containsKey("install_mode") ?
                    params.getInt("install_mode") :
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL;
            final PackageInstaller.SessionParams sessionParams =
                SessionParamsFactory.createSessionParams(installMode);

            // Each optional session field is set only when its key is present, so absent keys
            // leave the defaults of the session parameters in place.
            if (params.containsKey("package_name")) {
                sessionParams.setAppPackageName(params.getString("package_name", null));
            }
            if (params.containsKey("install_location")) {
                sessionParams.setInstallLocation(params.getInt("install_location"));
            }
            if (params.containsKey("origin_uri")) {
                sessionParams.setOriginatingUri(Uri.parse(params.getString("origin_uri")));
            }
            if (params.containsKey("referrer_uri")) {
                sessionParams.setReferrerUri(Uri.parse(params.getString("referrer_uri")));
            }

            // The staging id, signature and parameters all go to installerManager, which returns
            // the session id the caller can track.
            final int sessionId =
                installerManager.installPackage(callerInfo, stagingId, signature, sessionParams, completionCallback);

            final Bundle responseData = new Bundle();
            responseData.putInt("session_id", sessionId);
            return responseData;
        }
    }

    /**
     * Same staging id and signature handling as install, but with no session parameters or
     * callback; the outcome is an integer code from installerManager.
     */
    private Bundle installLegacy(final CallerInfo callerInfo, final Bundle params)
        throws IOException, IllegalAccessException, InterruptedException, NoSuchMethodException,
        InvocationTargetException, ExecutionException, TimeoutException {

        final long stagingId = getStagingIdFromBundle(params);

        SignatureSpec signature = SignatureSpec.ofNone();
        if (params.containsKey("ozone_signature")) {
            final byte[] signatureBytes = params.getByteArray("ozone_signature");
            if (signatureBytes != null) {
                signature = SignatureSpec.ofOzone(signatureBytes);
            }
        }

        final int errorCode = installerManager.installPackageLegacy(callerInfo, stagingId, signature);
        final Bundle responseData = new Bundle();
        responseData.putInt("error_code", errorCode);
        return responseData;
    }

    /**
     * Both package name and callback are required before anything runs; an empty Bundle returns at
     * once and the outcome reaches the callback.
     */
    private Bundle deletePackage(final CallerInfo callerInfo, final Bundle params) {
        final String packageName = params.getString("package_name");
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("Package name is missing.");
        }
        final IntentSender completionCallback =
            params.getParcelable("completion_callback");
        if (completionCallback == null) {
            throw new IllegalArgumentException("Completion callback is missing.");
        }
        installerManager.deletePackage(callerInfo, packageName, completionCallback);
        return new Bundle();
    }

    /**
     * Unlike delete, needs no callback and returns the integer code from installerManager as
     * "error_code".
     */
    private Bundle deleteLegacy(final CallerInfo callerInfo, final Bundle params)
        throws IllegalAccessException, InterruptedException, NoSuchMethodException,
        InvocationTargetException, ExecutionException, TimeoutException {
        final String packageName = params.getString("package_name");
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("Package name is missing.");
        }
        final int errorCode = installerManager.deletePackageLegacy(callerInfo, packageName);
        final Bundle responseData = new Bundle();
        responseData.putInt("error_code", errorCode);
        return responseData;
    }

    private Bundle setPackageState(final CallerInfo callerInfo, final Bundle params) {
        final String packageName = params.getString("package_name");
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("Package name is missing.");
        }
        // Checked with containsKey because getInt returns 0 for a missing key, which would make
        // absence look like state 0.
        if (!params.containsKey("state")) {
            throw new IllegalArgumentException("Package state is missing.");
        }
        final int packageState =
            params.getInt("state");
        installerCore.getPackageStateManager().setPackageState(callerInfo, packageName, packageState);
        return new Bundle();
    }

    private Bundle getProcessPriority(final CallerInfo callerInfo, final Bundle params) {
        final String packageName = params.getString("package_name");
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("Package name is missing.");
        }
        // The priority is read through the process priority manager for the given package and
        // returned under "priority".
        final int originalPriority =
            installerCore.getProcessPriorityManager().getPriority(callerInfo, packageName);
        final Bundle responseData = new Bundle();
        responseData.putInt("priority", originalPriority);
        return responseData;
    }

    /**
     * Reports each switch as 1 or 0. The crash-report switch is the enabled state of the
     * CrashRedirectActivity component, not a stored flag.
     */
    private Bundle getInstallerConfig(final CallerInfo callerInfo, final Bundle params) {
        final Bundle responseData = new Bundle();
        responseData.putInt(
            "oculus_kill_switch_state",
            FeatureFlags.isOculusKillSwitchEnabled(getContext())
                ? 1
                : 0);
        responseData.putInt(
            "crash_report_switch_state",
            !ComponentStateHelper.isComponentEnabled(getContext(), CrashRedirectActivity.class)
                ? 0
                : 1);

        return responseData;
    }

    /**
     * Each switch changes only when its key is present, so a Bundle with one key leaves the other
     * alone. Any nonzero value enables, so 2 behaves like 1.
     */
    private Bundle setInstallerConfig(final CallerInfo callerInfo, final Bundle params) {
        if (params.containsKey("oculus_kill_switch_state")) {
            final int oculusKillSwitchState =
                params.getInt(
                    "oculus_kill_switch_state",
                    0);
            FeatureFlags.setOculusKillSwitchEnabled(
                getContext(),
                oculusKillSwitchState != 0);
        }
        if (params.containsKey("crash_report_switch_state")) {
            final int crashReportingState =
                params.getInt(
                    "crash_report_switch_state",
                    0);
            ComponentStateHelper.setComponentEnabled(
                getContext(),
                CrashRedirectActivity.class,
                crashReportingState != 0);
        }
        return new Bundle();
    }

    private Bundle periodicWork(final CallerInfo callerInfo, final Bundle params) {
        // Runs the storage cleanup directly, passing false.
        installerCore.getApkStorage().cleanup(false);
        return new Bundle();
    }

    private Bundle selfClearData(final CallerInfo callerInfo, final Bundle params) {
        // Clears this application's user data through installerCore's activity manager.
        installerCore.getActivityManager().clearApplicationUserData();
        return new Bundle();
    }

    private Bundle getDiagnosticsMode(final CallerInfo callerInfo, final Bundle params) {
        final Bundle responseData = new Bundle();
        responseData.putInt(
            "state",
            LoggerSetup.isDiagnosticsModeEnabled() ? 1 : 0);
        return responseData;
    }

    /**
     * A missing "state" key reads as 0 and turns diagnostics off, unlike set_package_state, which
     * rejects a missing state.
     */
    private Bundle setDiagnosticsMode(final CallerInfo callerInfo, final Bundle params) {
        LoggerSetup.setDiagnosticsModeEnabled(
            params.getInt(
                "state",
                0) != 0);
        return new Bundle();
    }

    /**
     * Code the matcher returns for a staging URI ending in a numeric segment.
     */
    private static final int URI_CODE_STAGING_NAMED = 1;

    /**
     * The "#" pattern admits only digits, but a digit run longer than a long still fails
     * parseLong; ".../123" yields 123, while twenty nines becomes an IllegalArgumentException that
     * keeps the parse error as its cause.
     */
    final long getStagingIdFromUri(final Uri stagingUri) {
        if (uriMatcher.match(stagingUri) != URI_CODE_STAGING_NAMED) {
            throw new IllegalArgumentException(
                "Uri '" + stagingUri + "' is invalid apk staging uri.");
        }
        final String stagingIdStr = stagingUri.getLastPathSegment();
        try {
            return Long.parseLong(stagingIdStr);
        } catch (final NumberFormatException nfe) {
            throw new IllegalArgumentException(
                "Failed to parse staging id from: " + stagingUri,
                nfe);
        }
    }

    /**
     * A missing or empty "apk_staging_uri" is rejected before parsing, so every staging operation
     * fails the same way on bad input.
     */
    final long getStagingIdFromBundle(final Bundle params) {
        final String stagingUriStr = params.getString("apk_staging_uri", null);
        if (TextUtils.isEmpty(stagingUriStr)) {
            throw new IllegalArgumentException("Apk staging uri is missing.");
        }
        return getStagingIdFromUri(Uri.parse(stagingUriStr));
    }

    /**
     * Never throws: unsupported names and handler failures alike come back as Bundles carrying an
     * error.
     */
    @Override
    protected final Bundle handleCall(
        final CallerInfo callerInfo,
        final String method,
        final String arg,
        final Bundle extras) {

        if (!supportedMethods.contains(method)) {
            return createUnsupportedResponse(method);
        } else {
            // Handlers read params without null checks, so null extras become an empty Bundle and
            // missing keys surface as the handlers' own argument errors.
            final Bundle params = extras != null ? extras : new Bundle();
            try {
                switch (method) {
                    case "acquire_apk_staging_uri":
                        return acquireApkStagingUri(callerInfo, params);
                    case "cancel_apk_staging_uri":
                        return cancelApkStaging(callerInfo, params);
                    case "install":
                        return install(callerInfo, params);
                    case "install_legacy":
                        return installLegacy(callerInfo, params);
                    case "delete":
                        return deletePackage(callerInfo, params);
                    case "delete_legacy":
                        return deleteLegacy(callerInfo, params);
                    case "set_package_state":
                        return setPackageState(callerInfo, params);
                    case "get_process_priority":
                        return getProcessPriority(callerInfo, params);
                    case "installer_config_get":
                        return getInstallerConfig(callerInfo, params);
                    case "installer_config_set":
                        return setInstallerConfig(callerInfo, params);
                    case "periodic_work":
                        return periodicWork(callerInfo, params);
                    case "self_clear_data":
                        return selfClearData(callerInfo, params);
                    case "diagnostics_mode_get":
                        return getDiagnosticsMode(callerInfo, params);
                    case "diagnostics_mode_set":
                        return setDiagnosticsMode(callerInfo, params);
                    // Reached by names in the supported set that have no handler here.
                    default:
                        return createUnsupportedResponse(method);
                }
            } catch (final Throwable e) {
                // Report the failure and pass the error back as a result.
                CrashReporter.report(
                    "DefaultApiProvider_METHOD_FAILED",
                    providerName + ":" + method,
                    e);
                final Bundle responseData = new Bundle();
                // Failures wrapped in ExecutionException are returned as their cause so the caller
                // sees the underlying error.
                InstallerResults.putException(responseData, unwrapExecutionException(e));
                return responseData;
            }
        }
    }

    /**
     * Unlike handleCall, failures here propagate to the caller as exceptions instead of becoming
     * results.
     */
    @Override
    protected final ParcelFileDescriptor handleOpenFile(
        final CallerInfo callerInfo,
        final Uri stagingUri,
        final String mode) {
        try {
            final long stagingId = getStagingIdFromUri(stagingUri);
            // parseMode turns a mode string such as "w" into flags and rejects unknown strings,
            // which then leave through the outer catch.
            final int parsedMode = ParcelFileDescriptor.parseMode(mode);
            try {
                return installerManager.openStagingFile(callerInfo, stagingId, parsedMode);
            } catch (final FileNotFoundException fnfe) {
                throw fnfe;
            } catch (final IOException ioe) {
                throw Throwables.propagate(ioe);
            }
        } catch (final Throwable t) {
            // Passing every throwable through sneakyThrow lets checked exceptions leave a method
            // that declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Unwraps only one level, and an ExecutionException with no cause is returned as is.
     */
    final Throwable unwrapExecutionException(final Throwable t) {
        if (t instanceof ExecutionException) {
            final Throwable cause = t.getCause();
            return (cause != null) ? cause : t;
        }
        return t;
    }

    @Override
    protected final void onInitialize() {
        // The matcher pattern reuses the path of the same base URI that acquireApkStagingUri
        // builds on, so issued URIs and matched URIs cannot drift apart.
        final String stagingDirName = StagingUris.buildStagingUri(getAuthorityUri()).getPath();

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getAuthority(), stagingDirName + "/#", URI_CODE_STAGING_NAMED);

        // Both fields come from the shared InstallerComponents instance for this context;
        // installerManager is its InstallationManager.
        installerCore = InstallerComponents.getInstance(getContext());
        installerManager = installerCore.getInstallationManager();
    }

    // Rethrows the given throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Declaring RuntimeException as the return type lets callers write throw sneakyThrow(t) so
        // the compiler treats the path as ended; the method itself never returns.
        throw (T) thrown;
    }

}
