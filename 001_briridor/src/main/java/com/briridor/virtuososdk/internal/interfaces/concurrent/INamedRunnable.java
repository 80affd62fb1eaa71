package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * A runnable with a name and the asset it works for.
 */
public interface INamedRunnable<IMPL> {
    String Name();

    AssetDescriptor AssetDescriptor();

    IMPL Runnable();

    /**
     * @return true when the runnable wants the executor's hook (see RunnableHook.Hookable).
     */
    boolean requiresHook();

    /**
     * The asset (or segment) a task works for, and its parent asset.
     */
    class AssetDescriptor {
        public final int Asset_Id;
        public final int Parent_Id;

        public AssetDescriptor(int assetId, int parentId) {
            Asset_Id = assetId;
            Parent_Id = parentId;
        }

        @Override
        public String toString() {
            return "AssetDescriptor{Asset_Id=" + Asset_Id + ", Parent_Id=" + Parent_Id + '}';
        }
    }
}
