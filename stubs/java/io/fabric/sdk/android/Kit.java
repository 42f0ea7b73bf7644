// Stand-in for the Fabric SDK kit base class: no crash reporting service can be had here.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
	Fabric fabric;

	public Fabric getFabric() {
		return fabric;
	}
}
