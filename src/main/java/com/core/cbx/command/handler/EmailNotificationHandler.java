/*
 * Sends one email for each notification id in the command's payloads, but only for notifications
 * whose emailEnabled flag is true. Recipients come from two sources: linked user records, whose
 * email always goes to To, and explicit address entries typed TO, CC or BCC. Each recipient list
 * is collected in a set and joined with commas. Attachments are read through a file manager chosen
 * by the current domain's "protocol" setting, which defaults to "DB". Any failure while building
 * or sending a mail is logged and rethrown as a DataException, which stops the payloads after it
 * from being processed.
 */
package com.core.cbx.command.handler;

import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.MailUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.util.MailUtilFactory;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Handler for "EMAILNOTIFICATION".
 */
public class EmailNotificationHandler extends CommandHandlerImp {

	/** Command type */
	public static final String COMMAND_TYPE = "EMAILNOTIFICATION";

	/** separator for mail address. */
	private static final String MAIL_ADDRESS_SEPARATOR = ",";
	
	private static final CNTLogger LOGGER = LogFactory.getLogger(EmailNotificationHandler.class);
	
	@Override
	protected void processMessage(Command command, Map<String, Object> context) throws DataException {
		List<String> payLoads = command.getPayloads();
		// A null or empty payload list is rejected before any notification lookup takes place.
		if(CollectionUtils.isEmpty(payLoads)){
			throw new IllegalArgumentException("must define payload list.");
		}
		for(String notificationId : payLoads){
			DynamicEntity notification = DynamicEntityModel.findUniqueEntityBy("Notification", "id", notificationId, true);
			// A payload id with no matching Notification is skipped without any error.
			if(notification != null){
				// A null emailEnabled value counts as false, so the notification is not mailed.
				boolean emailEnabled = BooleanUtils.toBoolean((Boolean)notification.get("emailEnabled"));
				if(emailEnabled){
					String subject = ObjectUtils.toString(notification.get("subject"));
					String content = ObjectUtils.toString(notification.get("content"));
					// HashSets drop duplicate addresses. A user who is also listed as an explicit
					// TO entry gets one copy. The joined address order is not fixed.
					Set<String> toSet = new HashSet<String>();
					Set<String> ccSet = new HashSet<String>();
					Set<String> bccSet = new HashSet<String>();
					List<DynamicEntity> toUsers = (List<DynamicEntity>)notification.get("notificationToUsers");
					if(toUsers != null){
						for(DynamicEntity toUser : toUsers){
							// ObjectUtils.toString turns a null userId into "", and that empty
							// string is what getFullEntity then receives.
							String userId = ObjectUtils.toString(toUser.get("userId"));
							DynamicEntity user = DynamicEntityModel.getFullEntity("User", userId); 
							if(user != null){
								String email = ObjectUtils.toString(user.get("email"));
								if(StringUtils.isNotBlank(email)){
									toSet.add(email);
								}
							}
						}
					}
					List<DynamicEntity> toEmails = (List<DynamicEntity>)notification.get("notificationToEmails");
					if(toEmails != null){
						for(DynamicEntity toEmail : toEmails){
							String email = ObjectUtils.toString(toEmail.get("emailAddr"));
							String emailType = ObjectUtils.toString(toEmail.get("emailType"));
							if(StringUtils.isNotBlank(email)){
								// The emailType is matched without regard to case, and entries of
								// any other type are ignored.
								if("TO".equalsIgnoreCase(emailType)){
									toSet.add(email);
								}else if("CC".equalsIgnoreCase(emailType)){
									ccSet.add(email);
								}else if("BCC".equalsIgnoreCase(emailType)){
									bccSet.add(email);
								}
							}
						}
					}
					String toAddress = StringUtils.join(toSet, MAIL_ADDRESS_SEPARATOR);
					// Only the To list is checked. A notification that has only CC or BCC
					// addresses fails with 070060, outside the try block, so the error is not
					// rewrapped.
					if(StringUtils.isBlank(toAddress)){
						LOGGER.error("01070060", "not found mail to address definition.");
						throw new DataException("070060", "not found mail to address definition.");
					}
					String ccAddress = StringUtils.join(ccSet, MAIL_ADDRESS_SEPARATOR);
					String bccAddress = StringUtils.join(bccSet, MAIL_ADDRESS_SEPARATOR);
					
					try {
						MailUtil mailUtil = MailUtilFactory.getMailUtilInstance();
						mailUtil.setSubject(subject);
						mailUtil.setContent(content);
						mailUtil.setToAddress(toAddress);
						mailUtil.setCcAddress(ccAddress);
						mailUtil.setBccAddress(bccAddress);
						List<DynamicEntity> attachments = (List<DynamicEntity>)notification.get("notificationAttachments");
						if(attachments != null){
							// The protocol is looked up for the domain of the currently
							// authenticated user, not the command's domain.
							String protocol = StringUtils.defaultIfBlank(SystemConfigManager.getInstance().getConfigValue("protocol", AuthenticationUtil.getUser().getDomainId()), "DB");
							FileManager fileManager = FileManagerFactory.getInstance().getFileManager(protocol);
							for(DynamicEntity notificationAttachment : attachments){
								
								DynamicEntity attachment = (DynamicEntity)notificationAttachment.get("attachmentId");
								if(attachment != null){
									InputStream inputStream = null;
									try{
										// Each stream is closed in the finally block as soon as
										// its attachment has been added, before sendEmail runs.
										inputStream = fileManager.resolveFile(ObjectUtils.toString(attachment.get("filePath")));
										String fileName = ObjectUtils.toString(attachment.get("fileName"));
										if(inputStream != null){
											mailUtil.addAttachment(inputStream, null, fileName);
										}
									}finally{
										IOUtils.closeQuietly(inputStream);
									}
								}
							}
						}
						mailUtil.sendEmail();
					} catch (DataException e) {
						LOGGER.error("01070061", "EmailNotificationHandler - send email error.", e);
						throw new DataException("070061", "EmailNotificationHandler - send email error.", e);
					}catch (Exception e) {
						LOGGER.error("01070062", "EmailNotificationHandler - send email error(other exception).", e);
						throw new DataException("070062", "EmailNotificationHandler - send email error(other exception).", e);
					}
				}
			}
		}
							
		
	}

	

}
