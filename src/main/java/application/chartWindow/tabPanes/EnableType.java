package application.chartWindow.tabPanes;

/**
 * Why a tab's controls are being disabled or enabled: a stream starting/stopping, or a fixture
 * change.
 */
public enum EnableType {
	STREAM,
	FIXTURE
}
