<%-- The page overlay as the Flex client loads it: the overlay servlet's page for the same parameters. --%>
<jsp:forward page="/PageOverlay"/>
