package application;

import breaker.model.support.BreakerSupport;

import qis.QISIOServer;

/**
 * What the connection screen handed back: the QIS link, the chosen recording (or null) and the
 * chosen device's user and raw names (or null), with the breaker support of a breaker-only device.
 */
public class SourceInfoBlock
{
	public final QISIOServer qisIO;
	public final String recording;
	public final String deviceUser;
	public final String deviceRaw;
	public final BreakerSupport standaloneBreakerSupport;

	public SourceInfoBlock(QISIOServer qisIO, String recording, String deviceUser, String deviceRaw,
						   BreakerSupport standaloneBreakerSupport)
	{
		this.qisIO = qisIO;
		this.recording = recording;
		this.deviceUser = deviceUser;
		this.deviceRaw = deviceRaw;
		this.standaloneBreakerSupport = standaloneBreakerSupport;
	}
}
