/*
 * Hands out fixed slices of one long string by small integer index, and LoginScreen.handshake uses
 * those slices as the modulus and the salts when it derives its keys. Index 7 discards the string,
 * so the object gives out nothing afterwards.
 */
package app.config;

public class EncodedStrings { // login values kept as slices of one encoded string
	public String encoded = "nl.otvruwnlrtnurtn|Es!sfREblKK<Runurnut;re;ymnutvn;ur;n;re;/tvwpvpwe;pnrFDJLGJD:SLGJL:SDAJG=EJTEWd63073847556646TWE:LSDAJG:LSDKHJDH2332eSLGHSDLJGHLSDHHELKFk_3#L=WEAFS=kdlsgkdslgk;ds=klgkds;gksd;32=s#0pP@1(xlAjMe@$jqVds3pfd+9ArFDFSDFSDg=kl3lld303f%#DGSDGSDGSDklkpgdsDSfwoenckeehemclirnr93l4fn95FKfm3f3F#Ofmv4366666d,vWFGDSGSDo3mekfdsgls#JF64366JNGKDSGKSDN=N#3455r3JE(#)#JDSFN##D<DK#K#NDGK##)#JDMFDMG#G##SE#JDKDGO#MDGK#K#MSKF#$KDSGREWRL643634M#M#M#rtnunurnut2r32r32r3REW[199[9<fope@sxZzKORKREWR+RK#NDFDHSK#046k6mm6443ffJN#NDG!SEdFKKEFfM#MDGfdqf3fMDSMG<#:DGSK4994dfkkwwLFMWdeKeSF#DKFGDSGfSDGK!KDGD4356fsadFKw5vELEMFJ+KFDSFK:E6kkyerk4840942672iirRokgldfk#)=DSGKKGSDML#F#MDSG";
	public EncodedStrings() {
		
	}
	
	public String lookup(int index) {
		switch (index) {
		case 1:
			// Each case returns a fixed character range: here characters 98 to 105, eight
			// characters in all.
			return encoded.substring(98,106);
		case 2:
			return encoded.substring(630,638);
		case 3:
			return encoded.substring(196,208);
		case 4:
			return encoded.substring(155,161);
		case 5:
			return encoded.substring(472,484);
		case 6:
			return encoded.substring(208,224);
		case 7:
			// After this, every later call with 1 to 6 throws a NullPointerException because the
			// field is gone.
			encoded = null;
			break;
		default:
			// Unknown indices, including zero and negatives, give null instead of throwing.
			return null;
		}
		return null;
	}
}
